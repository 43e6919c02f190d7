import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

// actor setup, camera setup and light setup

public class ActorBehavior extends GameState {
	public static boolean enabled = true;
	private static String text;
	private static byte[] buffer;

	/**
	 * Loads a slot only once; a filled slot returns at once. Any failure clears the whole slot
	 * through clearStageCache and rethrows, so a slot is never left with a figure but no texture.
	 */
	public final void loadModel(int slot, int path_idx, int anim_idx, int tex_idx) throws Exception {
		if (figures[slot] != null) {
			return;
		} else {
			// Collecting before each large resource load frees heap left by the previous one.
			System.gc();

			try {
				figures[slot] = new Figure(getResourcePath(path_idx));
			} catch (Exception e) {
				clearStageCache(slot);
				throw e;
			}

			System.gc();
			if (resourcePaths[tex_idx] != "") {
				try {
					modelTextures[slot] = new Texture(getResourcePath(tex_idx), true);
					// The texture is attached only after it loads, so the figure never holds a
					// texture that failed.
					figures[slot].setTexture(modelTextures[slot]);
				} catch (Exception e) {
					clearStageCache(slot);
					throw e;
				}
			}

			System.gc();
			
			try {
				// An index of -1 means the model has no animation, and actionTables[slot] stays
				// untouched.
				if (anim_idx != -1) {
					actionTables[slot] = new ActionTable(getResourcePath(anim_idx));
				}
			} catch (Exception e) {
				clearStageCache(slot);
				throw e;
			}

			System.gc();
		}
	}	

    public final void loadModelSlot(int idx) throws Exception {
		System.out.println("Model name " + resourcePaths[320 + idx]);
       
		// Slot idx maps to fixed resource ranges: model 300+idx, animation 320+idx, texture
		// 340+idx. For idx 2 these are 302, 322 and 342.
		int pathIdx = 300 + idx;
       
		// The animation index is -1 when resource 320+idx is absent, so loadModel skips the action
		// table.
		int animIdx = hasResource(320 + idx) ? 320 + idx : -1;
        int textureIdx = 340 + idx;
        
        loadModel(idx, pathIdx, animIdx, textureIdx);
    }
	
	public final void clearTexture(int idx) {
		spriteTextures[idx] = null;
	}
	
	public final void loadTexture(String path, int idx) throws Exception {
		if (spriteTextures[idx] != null) {
			return;
		}
	
		// File layout is one skipped short, then a short byte length, then that many bytes of
		// texture data.
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
		
		// header
		dis.readShort();
		short len = dis.readShort();
		byte[] data = new byte[len];
		try {
			dis.read(data);
			// palettize
			switch (idx) {
			case 8: {
				fillBitmapPixels(
						data,
						new int[] { 5, 5, 5, 87, 57, 36, 122, 76, 47, 157, 96, 58, 139, 0, 254, 0, 0, 215, 61, 41, 27, 195, 112, 254, 0, 0, 167, 92, 138, 239, 35, 25, 18, 44, 96, 231, 196, 75, 44, 0, 0, 119, 111, 157, 243, 131, 189, 255, 167, 38, 22, 91, 125, 231, 140, 180, 247, 138, 0, 0, 10, 10, 10, 72, 94, 219, 255, 92, 42, 189, 223, 255, 22, 22, 34, 225, 168, 254, 254, 137, 88, 233, 207, 202, 0, 171, 255, 1, 207, 249 }
				);
				break;
			}
			case 9: {
				fillBitmapPixels(
						data,
						new int[] { 5, 5, 5, 58, 16, 255, 110, 56, 255, 195, 112, 254, 139, 0, 254, 0, 0, 215, 55, 26, 204, 195, 112, 254, 0, 0, 167, 92, 138, 239, 52, 35, 153, 92, 138, 239, 8, 26, 187, 0, 0, 119, 111, 157, 243, 131, 189, 255, 12, 13, 153, 91, 125, 231, 140, 180, 247, 16, 0, 118, 10, 10, 10, 72, 94, 219, 4, 39, 221, 189, 223, 255, 217, 58, 0, 225, 168, 254, 0, 52, 255, 233, 207, 202, 0, 171, 255, 1, 207, 249 }
				);
				break;
			}
			case 10: {
				fillBitmapPixels(
						data,
						new int[] { 5, 5, 5, 193, 84, 43, 224, 110, 64, 255, 145, 86, 139, 0, 254, 0, 0, 215, 162, 58, 21, 195, 112, 254, 0, 0, 167, 92, 138, 239, 131, 32, 0, 44, 96, 231, 196, 75, 44, 0, 0, 119, 111, 157, 243, 131, 189, 255, 167, 38, 22, 91, 125, 231, 189, 223, 255, 138, 0, 0, 10, 10, 10, 72, 94, 219, 255, 92, 42, 189, 223, 255, 22, 22, 34, 225, 168, 254, 254, 137, 88, 233, 207, 202, 0, 171, 255, 1, 207, 249 }
				);
				break;
			}
			default: {
			}
			}
			spriteTextures[idx] = new Texture(data, true);
		} catch (Exception e) {
			System.out.println("ex loading texture ID: " + idx);
		}
	}
	
    public final void loadTextureSlot(int idx) throws Exception {
    	if (spriteTextures[idx] != null) {
			return;
		}
		
		// An empty path marks a slot with no texture, and it is left null.
		if (resourcePaths[idx] == "") {
			spriteTextures[idx] = null;
			return;
		}
    	
        System.gc();
        
		try {
			spriteTextures[idx] = new Texture(getResourcePath(idx), true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        System.gc();
    }

    public final int getFrameCount(int id, int action) {
        // With no action table the count falls back to 15 frames.
        return actionTables[id] == null ? 15 : actionTables[id].getNumFrames(action);
    }
	
    public final void setCameraTransform(int px, int py, int pz, int angle, int tilt, int offset) {
        int ox = 0;
        int oy = 0;
        int oz = 0;
        int camZ = -pz;
        int camY = -py;
        // Degrees become 4096-per-turn units: 90 becomes 1024.
        yawAngle = angle * 4096 / 360;

        switch (cameraMode) {
            case 0: {
                oz = 0;
                ox = 0;
                break;
            }
            case 1: {
                // Case 1 places the camera from the map size. An 11 x 15 map gives zero offsets,
                // and each column or row short of that raises or moves the camera.
                int offX = 11 - mapWidth;
                int offZ = 15 - mapHeight;
                ox = -mapWidth * 128;
                oz = -mapHeight * 128;
                camY += 0 + offX * 150;
                camZ += 2600 - offZ * 300;
                break;
            }
            case 2: {
                boolean fastPan = stage % 7 == 0;
                if (fastPan) {
                    camY += 1000;
                    camZ += 0;
                }
                else {
                	int moveTime = player[3];
                    // Height and depth grow 255 per row beyond 15 and shrink 150 for each whole
                    // 256 of player[3].
                    camY += 2500 + (mapHeight - 15) * 255 - moveTime / 256 * 150;
                    camZ += 1100 + (mapHeight - 15) * 255 - moveTime / 256 * 150;
                    
                    if (blinkOffset == -23) {
                       	camZ -= mapHeight * 50;
                        px -= mapHeight * 50;
                    }
                }
                break;
            }
            case 3: {
                ox = 0;
                oz = 0;
                camY += 0;
                px += 0;
                camZ += 0;
                break;
            }
            default: {
                oz = 0;
                ox = 0;
                break;
            }
        }

        new AffineTrans();
        AffineTrans viewrot = null;
        cameraTrans.setIdentity();
        new Vector3D(-px, -camY, -camZ);
        AffineTrans model1 = null;
        AffineTrans model2 = new AffineTrans();
        model2.setIdentity();
        model2.m03 = ox;
        model2.m13 = 0;
        model2.m23 = oz;
        cameraTrans.mul(model2, cameraTrans);
        AffineTrans model3 = new AffineTrans();
        model3.setIdentity();
        model3.setRotationY(angle * 4096 / 360);
        cameraTrans.mul(model3, cameraTrans);
        AffineTrans view = new AffineTrans();
        view.setIdentity();
        // Adding 2048, half a turn, turns the view around the X axis as well as applying the tilt.
        view.setRotationX(tilt * 4096 / 360 + 2048);
        cameraTrans.mul(view, cameraTrans);
        AffineTrans model4 = new AffineTrans();
        model4.setIdentity();
        // This last translation is composed after the rotations and cancels the map offset. Offset
        // pushes the scene along depth.
        model4.m03 = -ox - px;
        model4.m13 = 0 - camY;
        model4.m23 = -oz - camZ + offset;
        cameraTrans.mul(model4, cameraTrans);
    }
	
    public final void setProjection(Graphics3D g3d, int tx, int ty, int tw, int th, int fov) {
        // setup the projection matrix
        layout.setCenter(88, 110);
        // Flag 0x400000 chooses perspective. Otherwise the view is a fixed parallel 3584 x 3584.
        if ((options & 0x400000) != 0) {
            layout.setPerspective(256, 8192, fov * 4096 / 360);
        } else {
            layout.setParallelSize(3584, 3584);
        }
        matrix[0] = cameraTrans.m00;
        matrix[1] = cameraTrans.m01;
        matrix[2] = cameraTrans.m02;
        // Translations are scaled by 4096 so addSprite can multiply every term and shift right by
        // 12 once.
        matrix[3] = cameraTrans.m03 * 4096;
        matrix[4] = cameraTrans.m10;
        matrix[5] = cameraTrans.m11;
        matrix[6] = cameraTrans.m12;
        matrix[7] = cameraTrans.m13 * 4096;
        matrix[8] = cameraTrans.m20;
        matrix[9] = cameraTrans.m21;
        matrix[10] = cameraTrans.m22;
        matrix[11] = cameraTrans.m23 * 4096;
    }
	
	public final void updateCamera(int px, int py, int pz) {
        // Moves 1/16 of the way toward the target each call. From 0 toward 160 the first step
        // gives 10.
        camX = (camX * 15 + px) / 16;
        camY = (camY * 15 + py) / 16;
        camZ = (camZ * 15 + pz) / 16;

        // limit camera position to map dimensions
        if (mapWidth * 128 < 768) {
            camX = mapWidth * 128;
        } else {
            camX = Math.min(Math.max(camX, 4 * 128), mapWidth * 256 - 8 * 128);
        }
        if (mapHeight * 128 < 768) {
            camZ = mapHeight * 128;
        } else {
            int maxz = mapHeight * 256 - 6 * 128;
            camZ = Math.min(Math.max(camZ, 6 * 128), maxz);
            // Nearer the far limit, over shrinks, so the camera drops and comes closer. At 300
            // from the limit it adds 30 to height and depth.
            int over = maxz - camZ; // distance left to the far limit, added to height and depth
            camY += over / 10;
            camZ += over / 10;
        }
    }	
	
	public final void setSunLight(Graphics3D g3d, int brightness) {
		// fixed directional light, normalised
		Vector3D sideVec = new Vector3D(2048, 4096, 1024); sideVec.unit();
        // Both light terms are half the brightness: 200 gives 100 each.
        Light directional = new Light(sideVec, brightness * 2 / 4, brightness * 2 / 4);
        effect.setLight(directional);
    }
	
	public final void setViewLight(Graphics3D g3d, int brightness) {
		// The negated third column of the view transform lights faces from the camera's direction.
		Vector3D sideVec = new Vector3D(-cameraTrans.m02, -cameraTrans.m12, -cameraTrans.m22);
        Light directional = new Light(sideVec, brightness, 0);
        effect.setLight(directional);
    }
	
    public final void loadActorResources(int idx) throws Exception {
        int[] resource = frameData[idx];
        if (resource == null) {
            return;
        }
        // Entries are 8 ints per direction, and the first of each is the texture slot.
        for (int i = 0; i < resource.length; i += 8) {
        	/* slots 8 to 10 are loaded from the bomber texture file */
        	if (resource[i + 0] >= 8 && resource[i + 0] <= 10) {
        		// loadTexture fills slots 8 to 10 first, so loadTextureSlot then sees them filled
        		// and returns.
        		loadTexture("/bomber1.bin", resource[i + 0]);
        	}
        	loadTextureSlot(resource[i + 0]);
        }
    }

	public final void addSprite(int px, int py, int pz, int ox, int oy, int oz, int w, int h, int r, int texX, int texY, int resId) {
        // sprite list is full
        if (spriteCount == sprites.length) {
            return;
        }
        int[] s = sprites[spriteCount++];
        // Camera-space position: the matrix is in 4096ths, so >> 12 gives world units before the
        // screen offsets are added.
        s[0] = (px * matrix[0] + py * matrix[1] + pz * matrix[2] + matrix[3]) >> 12;
        s[0] += ox;
        s[1] = (px * matrix[4] + py * matrix[5] + pz * matrix[6] + matrix[7]) >> 12;
        s[1] += oy;
        s[2] = (px * matrix[8] + py * matrix[9] + pz * matrix[10] + matrix[11]) >> 12;
        s[2] += oz;
        s[3] = texX;
        s[4] = texY;
        s[5] = w;
        s[6] = h;
        s[8] = resId;
        s[7] = r;
    }
	
	public final void drawFrame(Graphics g, int x, int y, int mat0, int mat1, int id, int dir) {
        int[] frames = frameData[id];
        int d = dir * 8;
        // Bit 0 of an entry's eighth value selects anchor 0 instead of TOP|LEFT when not scaled.
        boolean scaled = ((frames[d + 7] & 0x01) != 0);
        if (mat0 == 4096 && mat1 == 4096) {
        	if (scaled)
        		g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y, 0);
        	else
        		g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y, Graphics.TOP | Graphics.LEFT);

        }
        else {
        	// scaled matrix: drawn one pixel up and left
        	g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawFrameOffset(Graphics g, int x, int y, int id, int dir) {
        int[] frames = frameData[id];
        int d = dir * 8; // 8 values per dir

        if ((frames[d + 7] & 0x01) != 0) {
            g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y - 2, 0);
        }
        else {
            g.drawRegion(images[frames[d + 0]], frames[d + 1], frames[d + 2], frames[d + 3], frames[d + 4], 0, x, y - 2, 0);
        }
    }
	
	public final void drawNumber(Graphics g, int x, int y, int reserved, int value, int pad) {
        // one digit per 8 pixels, right-aligned within pad digits
        for (int i = 0; i < pad || value != 0; value /= 10, i++) {
            drawFontText(g, 0, Integer.toString(value % 10), x + (pad - i - 1) * 8, y, 0);
        }
    }
	
    public final void applyHit(int[] actor, int[] attacker) {
    	// No effect on a free slot, a dying actor (state 2), one without flag bit 0, or one still
    	// in its hit timer actor[12].
    	if (actor[0] == -1 || actor[9] == 2 || (actor[1] & 1) == 0 || actor[12] != 0) {
            return;
        }
        // actor[14] counts hits left. The attacker's actor[14] counts kills, which also multiply
        // the score.
        actor[14]--;
        if (actor[14] == 0) {
            beginDeath(actor);
            if (attacker != null) {
                attacker[14]++;
                if (attacker[14] >= 2) {
                    gameFlags |= 2;
                }
                int points = scoreValues[actor[0]];
                int multiplier = attacker[14];
                // Actors with flag 0x20 always score once and, on death, end every enemy and
                // effect.
                if ((actor[1] & 0x20) != 0) {
                    multiplier = 1;
                }
                addScore(points * multiplier);
                allocActor(actor[2], actor[3], actor[4], points, multiplier);
            }
            if ((actor[1] & 0x20) != 0) {
                resetActors();
            }
        } else {
        	// A hit that does not kill gives 30 ticks before the next hit counts.
        	actor[12] = 0x1E;
        }
    }
	
    public final void beginDeath(int[] actor) {
        // Already free or dying actors are left alone, so repeated calls do nothing.
        if (actor[0] == -1 || actor[9] == 2) {
            return;
        }

        int attachment = actor[16];
        if (attachment != -1 && bombs[attachment][0] != -1) {
        	bombs[attachment][1] |= 3;
        }
        // kill it
        actor[9] = 2;
        actor[10] = 0;
        // Actors flagged 0x20 take 120 ticks to die, others 30.
        actor[11] = (actor[1] & 0x20) != 0 ? 0x78 : 30;
        if ((actor[1] & 0x20) != 0) {
            requestStageWithArray(21, actor);
        }
    }
		
    public final void resetActors() {
        // kill all enemies
        for (int i = 0; i < enemies.length; ++i) {
            beginDeath(enemies[i]);
        }

        // clear all effects
        for (int i = 0; i < projectiles.length; ++i) {
            resetActor(projectiles[i]);
        }
    }

	public final int[] allocActor(int px, int py, int pz, int id, int level) {
		// Takes the first free slot, or returns null when all are used. The score popup is simply
		// skipped then.
		for (int a = 0; true; ++a) {
			if (a >= popups.length) {
				return null;
			}
			int[] actor = popups[a];
			if (actor[0] == -1) {
				actor[2] = px;
				actor[3] = py;
				actor[4] = pz;
				actor[0] = id;
				actor[14] = level;
				actor[11] = 60;
				return actor;
			}
		}
	}

    public final void tickActors() {
        // any actors expired this frame?
        for (int a = 0; a < popups.length; ++a) {
            int[] actor = popups[a];
            if (actor[0] != -1) {
            	actor[10]++;
                // A slot frees itself when its counter actor[10] reaches its lifetime actor[11].
                if (actor[10] == actor[11]) {
                    resetActor(actor);
                }
            }
        }
    }
	
    public final void resetActor(int[] actor) {
        // Only the first 17 fields are cleared. Free means id -1 with flags 3.
        for (int i = 0; i < 17; ++i) {
        	actor[i] = 0;
        }
        actor[0] = -1;
        actor[1] = 3;
    }
	
    public final boolean tryBeginAttack(int[] attacker) {
    	// Ignored while dying, in state 10, in the hit timer, or for the player when flag 0x100 is
    	// set.
    	if (attacker[9] != 2 && attacker[9] != 10 && ((options & 0x100) == 0 || attacker != player) && attacker[12] == 0) {
            // A spare in attacker[22] is used up for 90 ticks of cover. Without one, the attacker
            // enters state 2 and both attachments are freed.
            if (attacker[22] > 0) {
            	attacker[22]--;
                attacker[12] = 0x5A;
            } else {
            	attacker[9] = 2;
            	attacker[10] = 0;
            	attacker[11] = 0x5A;
                requestStageWithArray(19, attacker);
                int attachment1 = attacker[16];
                if (attachment1 != -1) {
                    resetActor(bombs[attachment1]);
                }
                int attachment2 = attacker[23];
                if (attachment2 != -1) {
                    resetActor(bombs[attachment2]);
                }
            }
            return true;
        }
        return false;
    }
	
    public final void addScore(int increase) {
        int oldscore = score;
        // Score is capped at 999999.
        score = Math.min(score + increase, 999999);
        // extra life every 10000 points
        if (score / 10000 != oldscore / 10000) {
        	lives = Math.min(lives + 1, 9);
        }
        dirtyFlags |= 2;
    }
	
    public final void checkHighScore() throws Exception {
    	// Equal scores are not saved, which avoids a needless write.
    	if (score <= highScore) {
        	return;
        }
        gameFlags |= 0x20;
        highScore = score; // new highscore
        saveOptions();
    }
	
    public final void applyUpgrade(int[] player, int type) {
        // apply a power-up
        switch (type) {
            // Each stat has its own cap, and case 3 lowers player[19] but not below 24.
            case 0: player[17] = Math.min(player[17] + 1, 9); break;
            case 1: player[18] = Math.min(player[18] + 1, 10); break;
            case 2: player[19] = Math.min(player[19] + 2, 40); break;
            case 3: player[19] = Math.max(player[19] - 2, 24); break;
            case 4: player[22] = Math.min(player[22] + 1, 9); break;
            case 5: lives = Math.min(lives + 1, 9); break;
            case 6: addScore(500); allocActor(player[2], player[3], player[4], 500, 1); break;
            case 7: addScore(2000); allocActor(player[2], player[3], player[4], 2000, 1); break;
            case 8: player[20] |= 1; break;
            case 9: player[20] |= 2; break;
            case 10: player[20] |= 4; break;
            case 11: player[20] |= 8; break;
            case 12: player[20] |= 0x10; break;
            case 13: player[20] |= 0x20; break;
            case 14: pauseTimer = 8 * 60; break;
            case 15: player[12] = 450; break;
            case 16: player[21] = 1; break;
            case 17: player[21] = 2; break;
            case 18: player[21] = 3; break;
            case 19: player[21] = 4; break;
            case 20: player[18] = 10; break;
            case 21:
                // pick a random effect
                switch (randomInt(10)) {
                    // Timed effects last 480 ticks.
                    case 0: player[27] = 480; break;
                    case 1: player[28] = 480; break;
                    case 2: player[29] = 480; break;
                    case 3: player[30] = 480; break;
                    case 4: player[18] = 2; break;
                    case 5: player[31] = 480; break;
                    case 6: player[32] = 480; break;
                    case 7: player[33] = 480; break;
                    case 8: player[34] = 480; break;
                    case 9: player[1] |= 0x400; triggerEvent(65585); break;
                }
                break;
        }
        dirtyFlags |= 2;
    }

	public final void setPendingValue(int value) {
		pendingValue = value;
	}
	
	public final int[] allocObject(int px, int py, int pz, int vx, int vy, int vz, int model, int id, int frameTime) {
		for (int o = 0; true; ++o) {
			if (o >= projectiles.length) {
				return null;
			}
			int[] object = projectiles[o];
			if (object[0] == -1) {
				// The id is stored before the switch, which reads it back to drop flags from the
				// 0x10 default.
				object[0] = id;
				object[11] = frameTime;

				object[8] = model;

				object[2] = px;
				object[3] = py;
				object[4] = pz;
				object[5] = vx;
				object[6] = vy;
				object[7] = vz;

				object[1] |= 0x10;
				// some object types clear flags again
				switch (object[0]) {
					case 10: object[1] &= ~1; break;
					case 11: object[1] &= ~3; break;
					case 12: object[1] &= ~0x10; break;
					case 13: object[1] &= ~2; break;
				}
				return object;
			}
		}
	}
}
