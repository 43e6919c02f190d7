import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

public final class GameCanvas extends ActorBehavior implements Runnable {

    public final void drawGridTiles(Graphics3D g3d) {
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int frameCounter = 0;
                if ((frameCounter = tiles[x + y * mapWidth][4]) != 0) {
                    // The fade frame counts down from 5 to 0 as the cell value grows, e.g. a value
                    // of 1 gives frame 5 and a value of 26 or more gives 0; the +128 moves the
                    // sprite to the centre of a 256-wide cell.
                    addSprite(x * 256 + 128, tiles[x + y * mapWidth][1] + 128, y * 256 + 128, 0, 0, -128, 30, 5 - Math.min((frameCounter - 1) * 6 / 30, 5), 1, 8192, 8192, 0);
                }
            }
        }
    }

    public final void drawEffectSprite(Graphics3D g3d, int[] effect) {
        if (effect[0] != -1 && (effect[1] & 0x0001) != 0) {
            int matno = 0;
            int pm = 0;
            int x = 0;
            int y = 0;

            int u0 = 0;
            int sx = 4096;
            int sy = 4096;

            // The alternate texture is used only when the effect asks for it and extraMode is on;
            // it is put back right after rendering.
            int matnoM1 = (effect[12] != 0 && blinkPhase) ? 1 : 0;

            if ((effect[1] & 0x0080) != 0) {    // 3D表示
                int px = effect[2];
                int py = effect[3];
                int pz = effect[4];

                int dir = effect[15] + 2048;
                int rx = 0;
                int ry = 0;

                switch (effect[0]) {
                    case 20:
                    {
                        matno = 0;
                        switch (effect[9]) {
                            case 10:
                                pm = 2;
                                // u0 is the animation position within the range that lookupScale
                                // returns for this pose, scaled by how far the effect has run out
                                // of its duration effect[11].
                                u0 = effect[10] * getFrameCount(0, pm) / effect[11];
                                break;
                            case 2:
                                pm = 1;
                                u0 = effect[10] * 2 * getFrameCount(0, pm) / effect[11];
                                break;
                            case 3:
                            case 40:
                                pm = 3;
                                u0 = (effect[10] - 7) * 3 * getFrameCount(0, pm) / effect[11];
                                break;
                            case 41:
                                pm = 4;
                                u0 = effect[10] * 2 * getFrameCount(0, pm) / effect[11];
                                break;
                            default:
                                pm = 0;
                                u0 = (frameCounter & 0x1f) * getFrameCount(0, pm) / 32;
                        }
                    }
                    break;
                    case 21:
                    {
                        matno = 1;
                        switch (effect[9]) {
                            case 2:
                                pm = 1;
                                u0 = effect[10] * 2 * getFrameCount(1, pm) / effect[11];
                                break;
                            case 51:
                                pm = 6;
                                u0 = effect[10] * getFrameCount(1, pm) / effect[11];
                                break;
                            case 52:
                                pm = 4;
                                u0 = effect[10] * getFrameCount(1, pm) / effect[11];
                                break;
                            case 53:
                                pm = 3;
                                u0 = effect[10] * getFrameCount(1, pm) / effect[11];
                                break;
                            case 54:
                                pm = 5;
                                u0 = effect[10] * getFrameCount(1, pm) / effect[11];
                                break;
                            case 10:
                                pm = 2;
                                u0 = effect[10] * getFrameCount(1, pm) * 4 / 3 / effect[11];
                                break;
                            default:
                                pm = 0;
                                if ((effect[1] & 0x1000) != 0) {
                                    u0 = (frameCounter & 0x0f) * getFrameCount(1, pm) / 16;
                                } else {
                                    u0 = (frameCounter & 0x1f) * getFrameCount(1, pm) / 32;
                                }
                        }
                    }
                    break;
                    case 22:
                    {
                        matno = 2;
                        switch (effect[9]) {
                            case 2:
                                pm = 1;
                                u0 = effect[10] * 2 * getFrameCount(2, pm) / effect[11];
                                break;
                            default:
                                pm = 0;
                                u0 = (frameCounter & 0x3f) * getFrameCount(2, pm) / 64;
                        }
                    }
                    break;
                    case 23:
                    {
                        matno = 4;
                        py += 256; ry = -256;
                        switch (effect[9]) {
                            case 64:
                                pm = 1;
                                // The turn and the pose ramp up over the first 16 ticks and back
                                // down over the last 16, whichever end is nearer.
                                dir += Math.min(Math.min(effect[10], effect[11] - effect[10]), 16) * 4096 / 256;
                                u0 = Math.min(Math.min(effect[10], effect[11] - effect[10]), 16) * getFrameCount(4, pm) / 48;
                                break;
                            default:
                                pm = 0;
                                u0 = (frameCounter & 0x3f) * getFrameCount(4, pm) / 64;
                                // The default pose sways in a full sine cycle every 64 frames, in
                                // step with u0.
                                ry -= Util3D.sin(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                                dir += Util3D.cos(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                        }
                    }
                    break;
                    case 24:
                    {
                        matno = 3;
                        py += 256;
                        switch (effect[9]) {
                            case 65:
                                pm = 1;
                                ry = -256 + Math.min(Math.min(effect[10], effect[11] - effect[10]), 16) * 4096 / 256;
                                u0 = Math.min(Math.min(effect[10], effect[11] - effect[10]), 16) * getFrameCount(3, pm) / 48;
                                break;
                            default:
                                pm = 0;
                                u0 = (frameCounter & 0x3f) * getFrameCount(3, pm) / 64;
                                ry = -256 - Util3D.sin(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                                dir -= Util3D.cos(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                        }
                    }
                    break;
                    default:
                        return;
                }
                if (matnoM1 != 0) {
                    figures[matno].setTexture(spriteTextures[3]);
                }
                renderFigure(g3d, px, py, pz, dir, ry, 0, 4096, sx, sy, matno, pm, u0);
                // The base texture is restored whenever it may have been swapped, so the next
                // figure drawn with this material starts from the default one.
                if (matnoM1 != 0 || (effect[1] & 0x1000) != 0 && blinkPhase) {
                    figures[matno].setTexture(modelTextures[matno]);
                }
                if (effect[0] == 23 && effect[9] == 64 && effect[10] < 30 && (effect[10] < 15 || blinkPhase)) {
                    setFog(g3d, 4096);
                    // The ring shrinks from 768 as effect[10] moves toward 30 and never becomes
                    // smaller than 256.
                    int s = Math.max(768 - 1536 * effect[10] / 30, 256);
                    drawRing(g3d, player[2], sampleHeight(player[2], player[4]) + 128, player[4], s, s * 3 / 4, 0, 3, frameCounter / 2 & 31, 16, Util3D.sin(2048 * effect[10] / 30));
                    clearFog(g3d, 4096);
                }
            } else {    // スプライト
                // Maps the effect's heading plus the view phase to one of four facing columns: a
                // quarter turn is 1024 of the 4096 full circle, so adding 512 rounds to the
                // nearest column and "& 3" wraps it, e.g. (3600 + 0 + 512) * 4 >> 12 = 4.
                int pos = (effect[8] + yawAngle + 512) * 4 >> 12 & 3;

                if (effect[9] == 2) {
                    // Type 2 uses its own row starting at frame 16; the Math.min keeps the index
                    // at 19 at most even when effect[10] reaches effect[11] or beyond, e.g. 8 * 8
                    // / 8 = 8 becomes 3.
                    pm = 16 + Math.min(effect[10] * 8 / effect[11], 3);
                } else if ((effect[1] & 0x0800) != 0) {
                    // Sprite frames are laid out as four facing columns per row, so the row is
                    // multiplied by 4 and added to the facing; with flag 0x0800 the row advances
                    // twice as fast and "& 3" cycles it through four rows.
                    pm = pos + (effect[10] * 10 / 30 & 3) * 4;
                } else {
                    pm = pos + (effect[10] * 5 / 30 & 3) * 4;
                }
                switch (effect[0]) {
                    case 4:
                    {
                        if (effect[16] != -1 && bombs[effect[16]][0] != -1) {
                            int[] basePos = bombs[effect[16]];
                            addSprite(basePos[2], basePos[3], basePos[4], 0, -64, -160, 23, basePos[0] * 4, 0, 4096, 4096, 0);
                        }
                        if (effect[9] == 3 && effect[10] > effect[11]) {
                            // Rows 20 and up hold the attack frames; the nearer of "time since
                            // effect[11]" and "time until effect[11] + 60" picks the row, so the
                            // animation rises to row 3 and falls back symmetrically.
                            pm = pos + 20 + Math.min(Math.min(effect[11] + 60 - effect[10], effect[10] - effect[11]) / 4, 3) * 4;
                        }
                    }
                    break;
                    case 5:
                    {
                        if (effect[9] == 3 && effect[10] >= 15 && effect[10] < effect[11] - 15) {
                            pm = pos + 20 + effect[10] % 4 * 4;
                            // The beam grows from 128 by 1024 every 60 ticks after tick 15; the
                            // condition above stops it 15 ticks before effect[11].
                            int len = (effect[10] - 15) * 1024 / 60 + 128;
                            // Util3D.sin and cos return values scaled by 4096, so ">> 12" leaves
                            // only -1, 0 or 1 here; the beams therefore run in whole grid steps
                            // along the heading, and ox, oz spread them 64 apart sideways.
                            int dx = -Util3D.sin(effect[8]) >> 12;
                            int dz = -Util3D.cos(effect[8]) >> 12;
                            int bx = effect[2] + dx * 128;
                            int by = effect[3] + 192;
                            int bz = effect[4] + dz * 128;
                            int ex = effect[2] + len * dx;
                            int ez = effect[4] + len * dz;
                            int ox = 64 * dz;
                            int oz = 64 * dx;
                            // two parallel beams, one on each side
                            drawBeam(g3d, bx + ox, by, bz + oz, ex + ox, sampleHeight(ex + ox, ez + oz), ez + oz, 16 + randomInt(16), 0);
                            drawBeam(g3d, bx - ox, by, bz - oz, ex - ox, sampleHeight(ex - ox, ez - oz), ez - oz, 16 + randomInt(16), 0);
                        }
                    }
                    break;
                    case 7:
                    {
                        if (effect[16] != -1 && bombs[effect[16]][0] != -1) {
                            // dif runs from 0 to 4096 over ten ticks starting at effect[11] + 7
                            // and blends the follow sprite from the source toward this effect;
                            // dif2 * dif / 16384 adds an arc that peaks at 256 halfway, e.g. 2048
                            // * 2048 / 16384 = 256.
                            int dif = Math.max(4096 * (effect[10] - effect[11] - 7) / 10, 0);
                            int dif2 = 4096 - dif;
                            int[] basePos = bombs[effect[16]];
                            addSprite((basePos[2] * dif2 + effect[2] * dif) >> 12,
                                    ((basePos[3] * dif2 + effect[3] * dif) >> 12) + (dif2 * dif / 16384),
                                    (basePos[4] * dif2 + effect[4] * dif) >> 12,
                                    0, -64, -160, 23, basePos[0] * 4, 0, dif2, dif2, 0);
                        }
                        if (effect[9] == 3 && effect[10] > effect[11]) {
                            pm = pos + 20 + Math.min((effect[10] - effect[11]) / 4, 3) * 4;
                            if (effect[10] >= effect[11] + 15 && effect[10] < effect[11] + 30) {
                                // The squash and stretch fades linearly from 4096 to 0 across
                                // ticks effect[11] + 15 to effect[11] + 30, and sx and sy move in
                                // opposite directions so the sprite wobbles every 8 ticks.
                                int dif = (effect[11] + 30 - effect[10]) * 4096 / 30;
                                sx += dif * Util3D.sin(effect[10] * 4096 / 8) >> 12;
                                sy -= dif * Util3D.sin(effect[10] * 4096 / 8) >> 12;
                            }
                        }
                    }
                    break;
                    case 8:
                    {
                        if (effect[9] == 3 && effect[10] > effect[11]) {
                            pm = pos + 20 + Math.min(Math.min(effect[11] + 60 - effect[10], effect[10] - effect[11]) / 4, 3) * 4;
                        }
                    }
                    break;
                    case 9:
                    {
                        if (effect[9] == 3) {
                            if (effect[10] < 15) {
                                pm = pos + 20 + Math.min(effect[10] / 6, 1) * 4;
                            } else if (effect[10] < effect[11] + 15) {
                                pm = pos + 20 + 8;
                            } else {
                                pm = pos + 20 + 12;
                            }
                        }
                    }
                    break;
                    case 10:
                    {
                        if (effect[9] == 11) {
                            if (effect[10] < 30) {
                                pm = pos + 20 + Math.min(effect[10] * 6 / 30, 2) * 4;
                            } else {
                                pm = pos + 20 + 12;
                            }
                        }
                    }
                    break;
                    case 11:
                    {
                        if (effect[9] == 11 && effect[10] >= 30 && effect[10] < 46) {
                            pm = pos + 20 + (effect[10] - 30) / 4 * 4;
                        }
                    }
                    break;
                    case 13:
                    {
                        if (effect[16] != -1 && bombs[effect[16]][0] != -1) {
                            int[] basePos = bombs[effect[16]];
                            if (effect[10] < effect[11] + 7) {    // エフェクトを追従
                                addSprite(basePos[2], basePos[3], basePos[4], 0, -64, -160, 23, basePos[0] * 4, 0, 4096, 4096, 0);
                            } else {     // 残す
                                addSprite(effect[2], effect[3], effect[4], 0, -320, -224, 23, basePos[0] * 4, 0, 4096, 4096, 0);
                            }
                        }
                        if (effect[9] == 3 && effect[10] > effect[11]) {
                            if (effect[10] < effect[11] + 15) {
                                pm = pos + 20 + Math.min((effect[10] - effect[11]) / 4, 2) * 4;
                            } else {
                                pm = pos + 20 + 12;
                            }
                        }
                    }
                    break;
                    case 15:
                    {
                        if (effect[9] == 10) {
                            if (effect[10] >= 23 && effect[10] < 39) {
                                pm = pos + 4;
                            } else if (effect[10] >= 15 && effect[10] < 47) {
                                pm = pos + 0;
                            } else {
                                pm = pos + 12;
                            }
                        }
                    }
                    break;
                    case 16:
                    case 17:
                    {
                        if (effect[9] == 3 || effect[9] == 4) {
                            if (effect[10] >= 15 && effect[10] < 15 + 30) {
                                if (effect[9] == 3) {
                                    pm = 20 + (effect[10] - 15) * 4 / 30;
                                } else {
                                    pm = 20 + (3 - (effect[10] - 15) * 4 / 30);
                                }
                            } else {
                                pm = pos;
                            }
                        }
                        if (effect[9] == 11 && effect[10] >= 30 - 12) {
                            pm = pos + 24 + Math.min((effect[10] - 30 + 12) / 4, 3) * 4;
                        }
                    }
                    break;
                    default:
                        break;
                }
                addSprite(effect[2], effect[3] + 128 + ((effect[1] & 0x04) != 0 ? 256 : 0), effect[4], 0, 128, effect[9] == 2 ? -192 : -128, 90 + effect[0], pm, matnoM1 != 0 ? 1 : 0, sx, sy, 0);
            }
        }
    }

    public final void drawBeam(Graphics3D g3d, int x0, int y0, int z0, int x1, int y1, int z1, int width, int range) {
        int distX = x1 - x0;
        int distY = y1 - y0;
        int distZ = z1 - z0;
        // len is also the divisor for vx, vy and vz, so a beam with equal start and end points
        // divides by zero here.
        int len = Util3D.sqrt(distX * distX + distY * distY + distZ * distZ);
        // Each segment covers about 256 units and there is always at least one, e.g. a length of
        // 600 gives 3 segments.
        int num = len / 256 + 1;
        // The cross product of the beam direction with the view vector, divided by len, gives a
        // side vector of about viewVec's length that faces the camera, so the quad's width stays
        // visible from any view.
        int vx = (distY * matrix[10] - distZ * matrix[9]) / len;      // 視線に直交
        int vy = (distZ * matrix[8] - distX * matrix[10]) / len;
        int vz = (distX * matrix[9] - distY * matrix[8]) / len;
        int[] model = frameData[40];
        // Each segment is one quad: 4 corners of 3 coordinates, and 4 colour entries of 2 values
        // per corner; uv is passed as all zeros.
        int[] vtx = new int[num * 4 * 3];
        int[] uv = new int[num * 4 * 3];
        int[] col = new int[num * 4 * 4];
        // vol has num + 1 entries so that segment i can read both joints i and i + 1; entries 0
        // and num stay 0, which keeps the ends fixed.
        int[] vol = new int[num + 1];

        // random sideways offset of the inner joints; both ends stay on the line
        for (int p = 1; p < num; p++) {
            vol[p] = randomInt(range) - range / 2;
        }

        int j = 0;
        int k = 0;
        int color = model[1];
        int color1 = model[1] + model[3];
        for (int i = 0; i < num; i++) {
            int p = i + 1;
            // Linear interpolation from the start point to the end point with i out of num, done
            // before dividing to keep the integer precision.
            int x2 = (x0 * (num - i) + x1 * i) / num;
            int y2 = (y0 * (num - i) + y1 * i) / num;
            int z2 = (z0 * (num - i) + z1 * i) / num;
            int x3 = (x0 * (num - p) + x1 * p) / num;
            int y3 = (y0 * (num - p) + y1 * p) / num;
            int z3 = (z0 * (num - p) + z1 * p) / num;
            int c1 = model[2];
            int c2 = model[2];

            // Corners run minus-side, plus-side at the near joint, then plus-side, minus-side at
            // the far joint, so the quad is wound in one direction.
            vtx[j++] = x2 + ((vol[i] - width) * vx >> 12);
            vtx[j++] = y2 + ((vol[i] - width) * vy >> 12);
            vtx[j++] = z2 + ((vol[i] - width) * vz >> 12);
            vtx[j++] = x2 + ((vol[i] + width) * vx >> 12);
            vtx[j++] = y2 + ((vol[i] + width) * vy >> 12);
            vtx[j++] = z2 + ((vol[i] + width) * vz >> 12);
            vtx[j++] = x3 + ((vol[p] + width) * vx >> 12);
            vtx[j++] = y3 + ((vol[p] + width) * vy >> 12);
            vtx[j++] = z3 + ((vol[p] + width) * vz >> 12);
            vtx[j++] = x3 + ((vol[p] - width) * vx >> 12);
            vtx[j++] = y3 + ((vol[p] - width) * vy >> 12);
            vtx[j++] = z3 + ((vol[p] - width) * vz >> 12);

            col[k++] = color;
            col[k++] = c1;
            col[k++] = color1;
            col[k++] = c1;
            col[k++] = color1;
            col[k++] = c2;
            col[k++] = color;
            col[k++] = c2;
        }
        layout.setAffineTrans(cameraTrans);
        // Passes num primitives; the command word and the empty per-primitive array are handed as
        // they are to Graphics3D.renderPrimitives.
        g3d.renderPrimitives(spriteTextures[model[0]], 0, 0, layout, effect, 67121216, num, vtx, uv, col, new int[num]);
    }

    public final void drawProjectile(Graphics3D g3d, int[] shell) {
        if (shell[0] != -1 && (shell[1] & 0x0001) != 0) {
            if (shell[0] == 12) {
                // The figure grows to full size over the first 15 ticks and spins only before
                // effect[11] and from effect[11] + 30 on.
                int s = Math.min(4096, 4096 * shell[10] / 15);
                renderFigure(g3d, shell[2], shell[3], shell[4], shell[8] + ((shell[10] < shell[11] || shell[10] >= shell[11] + 30) ? shell[10] * 128 : 0), 0, shell[10] < shell[11] ? 256 : 0, s, s, s, 8, 0, 0);
            } else if (shell[0] == 13) {
                if (shell[10] >= shell[11]) {
                    // Both ends move back along the velocity, so the beam is effect[10] -
                    // effect[11] steps long and becomes thinner as time passes, e.g. 16 * 4 = 64
                    // wide at effect[11].
                    drawBeam(g3d, shell[2] - shell[5] * (shell[10] - shell[11]), shell[3] - shell[6] * (shell[10] - shell[11]), shell[4] - shell[7] * (shell[10] - shell[11]), shell[2] - shell[5] * shell[10], shell[3] - shell[6] * shell[10], shell[4] - shell[7] * shell[10], 16 * (shell[11] - shell[10] + 4), 256);
                }
            } else {
                int id = 60 + shell[0];
                int fra = frameData[id] != null ? frameData[id].length : 0;
                if (fra != 0) {
                    // The model data holds 8 values per frame, so fra / 8 is the frame count and
                    // the animation plays 12 frames every 30 ticks and then wraps.
                    fra = shell[10] * 12 / 30 % (fra / 8);
                }
                int dis = 0;
                int s = 3072;
                switch (shell[0]) {
                    case 4:
                    {
                        fra = shell[10] / 2 % 3;
                    }
                    break;
                    case 6:
                    {
                        fra = shell[8] * 4 >> 12;
                    }
                    break;
                    case 2:
                    {
                        fra = shell[8] * 2 >> 12;
                    }
                    break;
                    case 7:
                    {
                        dis = 1;
                        s = 8192 * shell[10] / shell[11];
                        fra = fra / 8 * shell[10] / shell[11];
                    }
                    break;
                    default:
                        break;
                }
                addSprite(shell[2], shell[3], shell[4], 0, 0, 0, id, fra, dis, s, s, 0);
            }
        }
    }

    public final void drawEffects(Graphics3D g3d) {
        for (int m = 0; m < effectPool.length; m++) {
            int[] shell;
            if ((shell = effectPool[m])[0] != -1) {
                int id = 30 + shell[0];
                int fra = 0;
                // With one frame or fewer the frame stays 0; otherwise it advances with effect[10]
                // as a share of effect[11].
                if ((fra = frameData[id].length) > 8) {
                    fra = (fra / 8) * shell[10] / shell[11];
                } else {
                    fra = 0;
                }
                int dis = 1;
                int s = 4096;
                int dir = 0;
                int rx = 0;
                int ry = -256;
                switch (shell[0]) {
                    case 0:
                    {
                        s = 8192;
                    }
                    break;
                    case 1:
                    {
                        // The scale shrinks as the effect ages, e.g. halfway through it is 4096 *
                        // 1.5 / 16 = 384.
                        s = 4096 * (shell[11] * 2 - shell[10]) / (shell[11] * 16);
                        ry = 0;
                    }
                    break;
                    case 2:
                    {
                        s = 4096 * (shell[11] * 2 - shell[10]) / (shell[11] * 2);
                        dir = shell[10] * 1024 / shell[11];
                    }
                    break;
                    case 5:
                    {
                        s = 2048;
                    }
                    break;
                    case 6:
                    {
                        s = 3072 * shell[10] / shell[11];
                        rx = -128;
                    }
                    break;
                    case 7:
                    {
                        s = 8192;
                    }
                    break;
                    case 9:
                    {
                        s = 8192;
                    }
                    break;
                    case 11:
                    {
                        s = 4096 * (shell[11] * 2 - shell[10]) / (shell[11] * 4);
                        ry = 0;
                    }
                    break;
                    case 12:
                    {
                        s = 2048;
                        dir = shell[10] * 4096 / shell[11];
                    }
                    break;
                    case 13:
                    {
                        int rad1 = 256 + 1536 * shell[10] / shell[11];
                        int r = 1365 * (shell[11] - shell[10]) / shell[11];
                        drawRing(g3d, shell[2], shell[3] + 256, shell[4], rad1, rad1 - 256, 0, 13, frameCounter & 0x1f, 16, r);
                        // Ring and beam effects draw themselves, so the loop skips the shared
                        // sprite call.
                        continue;
                    }
                    case 14:
                    {
                        int rad1 = 768 * shell[10] / shell[11];
                        drawRing(g3d, shell[2], shell[3] + 128, shell[4], rad1, rad1 + 256, 128, 14, frameCounter & 0x1f, 8, Util3D.sin(2048 * shell[10] / shell[11]) / 3);
                        continue;
                    }
                    case 15:
                    {
                        int s1 = 32 * Util3D.sin(2048 * shell[10] / shell[11]) >> 12;
                        drawBeam(g3d, shell[2], shell[3], shell[4], shell[2] + shell[5], shell[3] + shell[6], shell[4] + shell[7], s1, 256);
                        continue;
                    }
                    default:
                        break;
                }
                addSprite(shell[2], shell[3], shell[4], 0, rx, ry, id, fra, dis, s, s, dir);
            }
        }
    }

    public final void drawNumbers(Graphics3D g3d) {
        for (int m = 0; m < popups.length; m++) {
            int[] shell;
            if ((shell = popups[m])[0] == -1) {
                // Counters are packed at the front of the array, so the first free slot ends the
                // whole pass.
                return;
            }
            int num = shell[0];
            int b = shell[14];
            int digits = 0;
            {
                int num1 = num;
                // A value of 0 or less has no digits, so nothing is drawn for it apart from any
                // multiplier suffix.
                for (; num1 > 0; num1 = num1 / 10) {
                    digits++;
                }
            }
            // When b is above 1, two extra entries hold glyph 10 followed by the last digit of b.
            int[] numbers = new int[b > 1 ? digits + 2 : digits];
            if (b > 1) {
                numbers[digits + 0] = 10;
                numbers[digits + 1] = b % 10;
            }
            {
                int num1 = num;
                for (; num1 > 0; num1 = num1 / 10) {
                    numbers[--digits] = num1 % 10;
                }
            }

            for (int n = 0; n < numbers.length; n++) {
                // Each digit starts 3 ticks after the one before it and pops up in an arc, e.g.
                // age 0 gives 768 - 512 * 49 / 45 = 211, and age 7 gives the full 768.
                int age = shell[10] - n * 3;
                if (age >= 0) {
                    int h = 768;
                    if (age < 10) {
                        h -= (512 * (age - 7) * (age - 7)) / 45;
                    }
                    // Digits are placed 112 apart around the centre, and the height fades to 0
                    // over the last 10 ticks before effect[11].
                    addSprite(shell[2], shell[3] + h, shell[4], ((n * 2 - numbers.length) * 112) / 2, 0, -256, 24, numbers[n], 0, 4096, Math.min(shell[11] - shell[10], 10) * 4096 / 10, 0);
                }
            }
        }
    }
}
