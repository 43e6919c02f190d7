import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import javax.microedition.lcdui.Graphics;

/**
 * Ground markers, sprite batches, screen fades, the HUD
 * and the per-entity figure renderer.
 */
public final class EffectRenderer extends ActorBehavior implements Runnable {

    /** Shadow quads under flagged actors and over tiles of type 3 near the camera. */
    public final void renderGroundMarks(Graphics3D g3d){
        int[][][] groups = {characters,bombs,enemies,projectiles,gimmicks};
        // Visible window is 2048 units either side of the camera centre; tiles are 256 units, so
        // this spans at most 16 rows each way, clamped to the grid.
        int minRow = Math.max(0, (camZ - 2048) >> 8);
        int maxRow = Math.min(mapHeight, (camZ + 2048) >> 8);
        int minCol = Math.max(0, (camX - 2048) >> 8);
        int maxCol = Math.min(mapWidth, (camX + 2048) >> 8);
        int count = 0;
        // First pass only counts quads so the vertex arrays can be sized exactly; its filters must
        // stay identical to the second pass or vi runs past or short of the arrays.
        for(int g=0; g<groups.length; g++){
            for(int m=0; m<groups[g].length; m++){
                int[] mark;
                // Slot 0 of -1 marks an unused actor slot; bit 2 of the flags opts the actor into
                // a ground shadow.
                if((mark=groups[g][m])[0]==-1) continue;
                if((mark[1]&2)==0) continue;
                if(mark[2]>camX+2048||mark[2]<camX-2048) continue;
                if(mark[4]>camZ+2048||mark[4]<camZ-2048) continue;
                count++;
            }
        }
        // Tiles of type 3 also get a marker quad, counted here and emitted in the second tile
        // loop.
        for(int row=minRow; row<maxRow; row++){
            for(int col=minCol; col<maxCol; col++){
                int[] tile;
                if((tile=tiles[col + row*mapWidth])[0]==3) count++;
            }
        }
        // Nothing to draw; also avoids sizing zero-length arrays for the primitive call.
        if(count==0) return;
        int[] verts = new int[count*4*3];
        int[] uvs   = new int[count*4*2];
        int[] faces  = new int[count];
        int vi = 0;
        int ui = 0;
        for(int g=0; g<groups.length; g++){
            for(int m=0; m<groups[g].length; m++){
                int[] mark;
                if((mark=groups[g][m])[0]==-1) continue;
                if((mark[1]&2)==0) continue;
                if(mark[2]>camX+2048||mark[2]<camX-2048) continue;
                if(mark[4]>camZ+2048||mark[4]<camZ-2048) continue;
                // Height is sampled at the actor's ground position; mark[3] is the actor's own
                // height.
                int h = sampleHeight(mark[2], mark[4]);
                // the quad shrinks as the actor rises above the ground
                int scale = 128 - (mark[3]-h)/64;
                // Example: an actor 7680 above ground gives 128 - 120 = 8; any higher stays
                // clamped at 8, so the quad never collapses.
                if(scale<8) scale = 8;
                // Lifting the quad 64 above the surface keeps it from sharing depth with the
                // ground.
                h += 64;
                // Corners run clockwise from (-x,-z), matching the UV order below.
                verts[vi++] = mark[2]-scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]-scale;
                verts[vi++] = mark[2]+scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]-scale;
                verts[vi++] = mark[2]+scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]+scale;
                verts[vi++] = mark[2]-scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]+scale;
            }
        }
        for(int row=minRow; row<maxRow; row++){
            for(int col=minCol; col<maxCol; col++){
                int[] tile;
                if((tile=tiles[col + row*mapWidth])[0]!=3) continue;
                // tile[1] holds the tile's surface height; the quad covers the whole 256x256 tile.
                int h = tile[1]+64;
                verts[vi++] = col*256;
                verts[vi++] = h;
                verts[vi++] = row*256;
                verts[vi++] = col*256 + 256;
                verts[vi++] = h;
                verts[vi++] = row*256;
                verts[vi++] = col*256 + 256;
                verts[vi++] = h;
                verts[vi++] = row*256 + 256;
                verts[vi++] = col*256;
                verts[vi++] = h;
                verts[vi++] = row*256 + 256;
            }
        }
        // Every quad shares the same 27x27 texel region of the texture.
        for(int f=0; f<count; f++){
            uvs[ui++] = 112; uvs[ui++] = 0;
            uvs[ui++] = 139; uvs[ui++] = 0;
            uvs[ui++] = 139; uvs[ui++] = 27;
            uvs[ui++] = 112; uvs[ui++] = 27;
        }
        layout.setAffineTrans(cameraTrans);
        effect.setTransparency(true);
        // The normals array is passed as all zeros, sized to match the vertices.
        g3d.renderPrimitives(spriteTextures[1],0,0,layout,effect,
            67121248,
            count,verts,new int[count*4*3],uvs,faces);
    }

    /** Renders one figure at the given world position, rotation and scale. */
    public final void renderFigure(Graphics3D g3d,int x,int y,int z,int yaw,int pitch,int roll,int scaleX,int scaleY,int scaleZ,int fig,int anim,int frame){
        // Figure 13 is drawn regardless of distance; all others are culled outside the 2048-unit
        // window.
        if(!((fig == 13) || (Math.abs(x - camX)<=2048 && Math.abs(z - camZ)<=2048)))
            return;
        AffineTrans trans = new AffineTrans();
        AffineTrans trans1 = new AffineTrans();
        // Rotation order is yaw, then pitch, then roll, each post-multiplied; skipping a zero
        // angle avoids a needless multiply.
        if(yaw!=0)
            trans.rotationY(yaw);
        else
            trans.setIdentity();
        if(pitch!=0){
            trans1.rotationX(pitch);
            trans.mul(trans,trans1);
        }
        if(roll!=0){
            trans1.rotationZ(roll);
            trans.mul(trans,trans1);
        }
        // Translation is written before scaling; only the 3x3 columns are scaled, so position is
        // unaffected.
        setTransformRow(trans,3,x,y,z);
        // Scales are 12-bit fixed point: 4096 is 1.0, so 2048 halves that axis. Column 0 is scaled
        // for X, column 1 for Y, column 2 for Z.
        if(scaleX!=4096){
            trans.m00 = trans.m00 * scaleX >> 12;
            trans.m10 = trans.m10 * scaleX >> 12;
            trans.m20 = trans.m20 * scaleX >> 12;
        }
        if(scaleY!=4096){
            trans.m01 = trans.m01 * scaleY >> 12;
            trans.m11 = trans.m11 * scaleY >> 12;
            trans.m21 = trans.m21 * scaleY >> 12;
        }
        if(scaleZ!=4096){
            trans.m02 = trans.m02 * scaleZ >> 12;
            trans.m12 = trans.m12 * scaleZ >> 12;
            trans.m22 = trans.m22 * scaleZ >> 12;
        }
        // Camera transform is applied last, turning the model-to-world matrix into model-to-view.
        trans.mul(cameraTrans, trans);
        layout.setAffineTrans(trans);
        // 88,110 is the centre of the 176x220 screen used in clearBuffer.
        layout.setCenter(88, 110);
        // Figures without a posture are drawn in their current pose.
        if(actionTables[fig]!=null)
            figures[fig].setPosture(actionTables[fig], anim, frame);
        g3d.renderFigure(figures[fig], 0, 0, layout, effect);
    }

    /** Full-screen fade quad whose gray level is the alpha, clamped to 255. */
    public final void renderFade(Graphics3D g3d,int alpha){
        // Zero or negative alpha draws nothing; values above 255 are clamped.
        if(alpha<=0) return;
        int level = Math.min(alpha, 255);
        int[] vertices = { -3584, -3584, 257, 3584, -3584, 257, 3584, 3584, 257, -3584, 3584, 257 };
        // Multiplying by 0x10101 copies the level into all three RGB bytes, e.g. 128 gives
        // 0x808080.
        int[] colors = {level * 0x10101};
        AffineTrans affinetrans;
        (affinetrans = new AffineTrans()).setIdentity();
        layout.setAffineTrans(affinetrans);
        effect.setTransparency(true);
        // Any exception from the fade draw is swallowed so transparency is still reset below.
        try{
            g3d.renderPrimitives(null,0,0,layout,effect,67109984,1,vertices,new int[12],new int[8],colors);
        }catch(Exception exception){
        }
        effect.setTransparency(false);
    }

    /** Full-screen flat color fill. */
    public final void renderTint(Graphics3D g3d,int color){
        int[] vertices = { -3584, -3584, 257, 3584, -3584, 257, 3584, 3584, 257, -3584, 3584, 257 };
        int[] colors = {color};
        AffineTrans affinetrans;
        (affinetrans = new AffineTrans()).setIdentity();
        layout.setAffineTrans(affinetrans);
        effect.setTransparency(true);
        g3d.renderPrimitives(null,0,0,layout,effect,67109952,1,vertices,new int[12],new int[12],colors);
        effect.setTransparency(false);
    }

    /** Acquires the back buffer and clears it to the backdrop color. */
    public final void clearBuffer(Graphics3D g3d){
        screenGraphics = createBufferGraphics();
        screenGraphics.setColor(clearColor);
        screenGraphics.fillRect(0,0,176,220);
    }

    /**
     * Renders the queued sprite quads, batched by texture and blend mode.
     */
    public final void renderSprites(Graphics3D g3d){
        boolean fogged = false;
        AffineTrans affinetrans;
        (affinetrans = new AffineTrans()).setIdentity();
        layout.setAffineTrans(affinetrans);
        // Sprites are grouped into runs of consecutive entries sharing the same texture model and
        // blend kind; each run becomes one renderPrimitives call. Only adjacent sprites merge, so
        // queue order decides batch count.
        for(int start=0; start<spriteCount; ){
            int[] sprite = sprites[start];
            int[] table = frameData[sprite[5]];
            int base = sprite[6] * 8;
            int next;
            for(next=start; next<spriteCount; next++){
                int[] sprite2 = sprites[next];
                int[] table2 = frameData[sprite2[5]];
                int base2 = sprite2[6] * 8;
                if(table[base + 0]!=table2[base2 + 0]) break;
                if(sprite[7]!=sprite2[7]) break;
            }
            // Blend kind 2 switches the fog level to 0 for its batch; the state is only changed
            // when it differs from the previous batch.
            boolean shade = sprite[7]==2;
            if(fogged!=shade){
                fogged = shade;
                setFogLevel(g3d, fogged?0:0x1000);
            }
            int[] verts = new int[(next-start)*4*3];
            int[] uvs = new int[(next-start)*4*2];
            int[] scales = new int[(next-start)*4*3];
            int vi = 0;
            int ui = 0;
            for(int k=start; k<next; k++){
                int[] s5 = sprites[k];
                int[] t6 = frameData[s5[5]];
                int b8 = s5[6] * 8;
                int x9 = s5[0];
                int y10 = s5[1];
                int z11 = s5[2];
                // Sprite sizes are multiplied by 14 and then applied to the frame's texel
                // dimensions as 12-bit fixed point.
                int w12 = s5[3] * 14;
                int h13 = s5[4] * 14;
                // Angle 0 takes the axis-aligned path; anything else rotates the corners about the
                // anchor at (x9,y10).
                if(s5[8]==0){
                    int x14;
                    // Flag bit 1 mirrors the frame horizontally: the anchor is measured from the
                    // opposite edge.
                    if((t6[b8+7]&1)!=0)
                        x14 = x9 - ((t6[b8+3]-t6[b8+5]) * w12 >> 12);
                    else
                        x14 = x9 - (t6[b8+5] * w12 >> 12);
                    int y15 = y10 - (t6[b8+6] * h13 >> 12);
                    int w16 = t6[b8+3] * w12 >> 12;
                    int h17 = t6[b8+4] * h13 >> 12;
                    verts[vi++] = x14;
                    verts[vi++] = y15;
                    verts[vi++] = z11;
                    verts[vi++] = x14+w16;
                    verts[vi++] = y15;
                    verts[vi++] = z11;
                    verts[vi++] = x14+w16;
                    verts[vi++] = y15+h17;
                    verts[vi++] = z11;
                    verts[vi++] = x14;
                    verts[vi++] = y15+h17;
                    verts[vi++] = z11;
                }else{
                    int sin = Util3D.sin(s5[8]);
                    int cos = Util3D.cos(s5[8]);
                    // (x14,y15) is the rotated width axis and (w16,h17) the rotated height axis;
                    // corners are the anchor offsets a/b by c20/c21 along them.
                    int x14 = w12 * cos >> 12;
                    int y15 = w12 * sin >> 12;
                    int w16 = h13 * -sin >> 12;
                    int h17 = h13 * cos >> 12;
                    int a18;
                    if((t6[b8+7]&1)!=0)
                        a18 = t6[b8+5] - t6[b8+3];
                    else
                        a18 = -t6[b8+5];
                    int b19 = a18 + t6[b8+3];
                    int c20;
                    int c21 = (c20 = -t6[b8+6]) + t6[b8+4];
                    verts[vi++] = x9 + (a18 * x14 + c20 * w16 >> 12);
                    verts[vi++] = y10 + (a18 * y15 + c20 * h17 >> 12);
                    verts[vi++] = z11;
                    verts[vi++] = x9 + (b19 * x14 + c20 * w16 >> 12);
                    verts[vi++] = y10 + (b19 * y15 + c20 * h17 >> 12);
                    verts[vi++] = z11;
                    verts[vi++] = x9 + (b19 * x14 + c21 * w16 >> 12);
                    verts[vi++] = y10 + (b19 * y15 + c21 * h17 >> 12);
                    verts[vi++] = z11;
                    verts[vi++] = x9 + (a18 * x14 + c21 * w16 >> 12);
                    verts[vi++] = y10 + (a18 * y15 + c21 * h17 >> 12);
                    verts[vi++] = z11;
                }
                int u14 = t6[b8+1];
                int v15 = t6[b8+2];
                int u16 = t6[b8+3];
                int v17 = t6[b8+4];
                // Mirroring shifts u to the last texel and negates the width, so u runs right to
                // left.
                if((t6[b8+7]&1)!=0){
                    u14 += u16 - 1;
                    u16 = -u16 + 1;
                }
                uvs[ui++] = u14;
                uvs[ui++] = v15;
                uvs[ui++] = u14 + u16;
                uvs[ui++] = v15;
                uvs[ui++] = u14 + u16;
                uvs[ui++] = v15 + v17;
                uvs[ui++] = u14;
                uvs[ui++] = v15 + v17;
            }
            // Fogged batches get a normal of (0,0,0x1000) per vertex; otherwise the normals stay
            // zero.
            if(fogged){
                int si = 0;
                for(int q8=0; q8<(next-start)*4; q8++){
                    scales[si++] = 0;
                    scales[si++] = 0;
                    scales[si++] = 0x1000;
                }
            }
            int unused = 0;
            // Fog and tint are reset to 0x1000 before each draw.
            setFogLevel(g3d, 0x1000);
            setTintLevel(g3d, 0x1000);
            int mode;
            switch(sprite[7]){
            case 1:
                // Fogged batches add 768 to the blend command in every case.
                mode = 0x4003040 | (fogged?768:0);
                break;
            case 2:
                mode = 0x4003011 | (fogged?768:0);
                break;
            default:
                mode = 0x4003010 | (fogged?768:0);
                break;
            }
            effect.setTransparency(true);
            g3d.renderPrimitives(spriteTextures[table[base + 0]],0,0,layout,effect,mode,next-start,verts,scales,uvs,new int[next-start]);
            effect.setTransparency(false);
            start = next;
        }
        // The queue is emptied after drawing, and fog is restored if the last batch changed it.
        spriteCount = 0;
        if(fogged)
            setFogLevel(g3d, 0x1000);
    }

    /** Draws the HUD strip along the top of the screen and the timer. */
    public final void drawHud(Graphics g){
        int unused = 0;
        if((dirtyFlags&2)!=0){
            g.setColor(hudColor);
            fillRect(g,0,0,176,26);
            int modeCount = 0;
            int modeSum = 0;
            if(gameMode==1){
                for(int i=0; i<unitCount; i++){
                    int x = i*10*2;
                    drawFrameOffset(g,x,5,2,i);
                    // Mode 1 shows one icon and value per actor in group A, 20 pixels apart.
                    drawNumber(g,x+10+1,0,0,characters[i][25],1);
                }
            }else{
                ActorBehavior.drawFontText(g, 0, ActorBehavior.langNames[8], 33, 0, 0);
                drawNumber(g,33 + ActorBehavior.getStringWidth(0, ActorBehavior.langNames[8]) + 1,0,0,score,5);
                drawFrameOffset(g,0,5,2,0);
                drawNumber(g, 11, 0, 0, lives, 1);
            }
            drawFrameOffset(g,0,17,5,0);
            drawNumber(g, 11, 12, 0, player[17] % 10, 1);
            drawFrameOffset(g,20,17,5,1);
            // Displayed values are offset per stat and reduced modulo 10 so each fits one digit.
            drawNumber(g, 31, 12, 0, (player[18]-1)%10, 1);
            drawFrameOffset(g,40,17,5,2);
            drawNumber(g, 51, 12, 0, ((player[19]-24)/2+1)%10, 1);
            // Each bit of playerState[20] shows a separate icon 10 pixels apart.
            if((player[20]&1)!=0) drawFrameOffset(g,60,17,5,8);
            if((player[20]&2)!=0) drawFrameOffset(g,70,17,5,9);
            if((player[20]&4)!=0) drawFrameOffset(g,80,17,5,10);
            if((player[20]&8)!=0) drawFrameOffset(g,90,17,5,11);
            if((player[20]&16)!=0) drawFrameOffset(g,100,17,5,12);
            if((player[20]&32)!=0) drawFrameOffset(g,110,17,5,13);
            int icon = -1;
            switch(player[21]){
            case 1:
                icon = 16;
                break;
            case 2:
                icon = 17;
                break;
            case 3:
                icon = 18;
                break;
            case 4:
                icon = 19;
                break;
            default:
                break;
            }
            if(icon!=-1) drawFrameOffset(g,120,17,5,icon);
        }
        if((dirtyFlags&6)!=0){
            g.setColor(hudColor);
            fillRect(g,143,0,36,18);
            // timeLeft is in ticks at 30 per second and is rounded up, so 31 ticks show as 0:02.
            int seconds = (timeLeft+30-1)/30;
            drawFontText(g, 0, Integer.toString(seconds / 60), 143, 0, 0);
            drawFontText(g, 0, ":", 151, 0, 0);
            drawNumber(g,159,0,0,seconds % 60,2);
        }
    }

    /**
     * Flat marker quad over one floor tile; the kind picks the sprite frame
     * and visibility flag, the angle rotates its texture.
     */
    public final void renderDecal(Graphics3D g3d,int x,int y,int kind,int angle){
        // Kind 0 and kind 1 are each gated by their own visibility bit.
        if((options&(kind==0?8388608:16777216))==0) return;
        int[] verts = new int[48];
        int[] uvs = new int[32];
        int[] table = frameData[25];
        int off = kind*8;
        int idx = 0;
        int cx = x*256 + 128;
        int cy = y*256 + 128;
        verts[0+idx] = cx - 128;
        // Each tile has four corner heights at index (x + y*colCount)*4, in units of 128; +32
        // lifts the decal above the floor.
        verts[1+idx] = heights[((x + y * mapWidth)<<2) + 0] * 128 + 32;
        verts[2+idx] = cy - 128;
        verts[3+idx] = cx + 128;
        verts[4+idx] = heights[((x + y * mapWidth)<<2) + 1] * 128 + 32;
        verts[5+idx] = cy - 128;
        verts[6+idx] = cx + 128;
        verts[7+idx] = heights[((x + y * mapWidth)<<2) + 3] * 128 + 32;
        verts[8+idx] = cy + 128;
        verts[9+idx] = cx - 128;
        verts[10+idx] = heights[((x + y * mapWidth)<<2) + 2] * 128 + 32;
        verts[11+idx] = cy + 128;
        // Angle is reduced to a quarter turn and doubled into a UV start offset of 0, 2, 4 or 6;
        // the corner UVs wrap with &7 so the texture rotates by whole quarters.
        int rot = -(angle/512) & 6;
        uvs[rot++] = table[1 + off];
        uvs[rot++] = table[2 + off];
        int r2 = (rot) & 7;
        uvs[r2++] = table[1 + off] + table[3 + off];
        uvs[r2++] = table[2 + off];
        int r3 = (r2) & 7;
        uvs[r3++] = table[1 + off] + table[3 + off];
        uvs[r3++] = table[2 + off] + table[4 + off];
        int r4 = (r3) & 7;
        uvs[r4++] = table[1 + off];
        uvs[r4] = table[2 + off] + table[4 + off];
        layout.setAffineTrans(cameraTrans);
        effect.setTransparency(true);
        g3d.renderPrimitives(spriteTextures[table[0 + off]],0,0,layout,effect,
            67121216,
            4,verts,new int[48],uvs,new int[4]);
    }

    /**
     * Renders one actor's model and its linked actor; for the player on
     * stage 65538 also the floor markers on the neighbouring tiles.
     */
    public final void renderEntity(Graphics3D g3d,int[] entity){
        if(entity[0]==-1||(entity[1]&1)==0) return;
        // Facing plus animTick picks one of four phases from the top bits of a 12-bit angle.
        int phase = (entity[8] + yawAngle + 0x200) * 4 >> 12 & 3;
        int frame;
        switch(entity[9]){
        case 2:
            frame = 0x34 + (entity[10] * 6 / 30 & 1);
            break;
        case 5:
            frame = 0x36 + (entity[10] * 4 / 30 & 1);
            break;
        case 1:
            frame = 0 + phase + (entity[10] * 9 / 30 & 3) * 4;
            break;
        case 10:
            frame = 0x1c + phase;
            break;
        case 30:
            // These divide by entity[11]; it must be non-zero in states 30, 13 and 12.
            frame = 16 + phase + entity[10] * 2 / entity[11] * 4;
            break;
        case 13:
            frame = 0x24 + phase + entity[10] * 3 / entity[11] * 4;
            break;
        default:
            frame = 0 + phase;
            break;
        }
        // With a linked actor, frames 0 to 15 move up 24 into the carrying set.
        if(entity[16]!=-1&&frame<16) frame += 24;
        int flagBits = 0;
        if(blinkPhase){
            if(entity[12]!=0||entity[24]>30)
                flagBits = 1;
            for(int k=27; k<35; k++){
                if(entity[k]>0)
                    flagBits = 2;
            }
        }
        int tilt = 0;
        if(entity[9]==12)
            tilt = 0 - (blinkPhase?32:-32) * (entity[11] - entity[10]) / entity[11];
        addSprite(entity[2], entity[3]+128, entity[4], 0, tilt+128, -96, 10+entity[0], frame, flagBits, 0x1000, 0x1000, 0);
        if(entity[16]!=-1){
            if(bombs[entity[16]][0]!=-1){
                int[] linked = bombs[entity[16]];
                addSprite(linked[2], linked[3]+128, linked[4], 0, entity[9]==30?-256*entity[10]/entity[11]:-320, -192, 23, linked[0]*4, 0, 0x1000, 0x1000, 0);
            }
        }
        if(mode==65538&&(entity[1]&64)==0&&entity==player){
            // Tile coordinates come from world position divided by 256.
            int cx = entity[2]>>8;
            int cy = entity[4]>>8;
            for(int side=0; side<4; side++){
                // Side angles are snapped to one of four quarter turns; sin and cos then step
                // exactly one tile.
                int angle = entity[8] + side*1024 - 512 & 0xc00;
                int nx = cx + (-Util3D.sin(angle)>>12);
                int ny = cy + (-Util3D.cos(angle)>>12);
                if(!isWalkable(nx,ny,(entity[20]&2)!=0,(entity[20]&1)!=0)) continue;
                if(!isLineBlocked(cx,cy,nx,ny)){
                    // On open paths only even sides get a decal.
                    if((side&1)!=0) continue;
                    renderDecal(g3d, nx, ny, 0, angle);
                }else{
                    // Blocked neighbours at least 384 higher than the current tile get no decal.
                    if(tiles[nx + ny*mapWidth][1]>=tiles[cx + cy*mapWidth][1]+384)
                        continue;
                    renderDecal(g3d, nx, ny, 1, angle);
                }
            }
        }
    }

}
