import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

import java.io.DataInputStream;

public final class EffectRenderer extends ActorBehavior implements Runnable {

	public final void loadStage() throws Exception {
		// Reset
		for (int i = 8; i < 120; ++i)
			clearTexture(i);
		for (int i = 0; i < 14; ++i)
			clearStageCache(i);
		System.gc();
		// Init theme
		int v = stage;
		if (stage >= 28) {
			v = dayTable[stage % 7];
		}
		if (gameMode == 1) {
			for (int i = 0; i < unitCount; ++i)
				loadActorResources(10 + i);
		}
		// Init slots
		for (int i = 0; i < characters.length; ++i)
			resetActor(characters[i]);
		for (int i = 0; i < blasts.length; ++i)
			resetActor(blasts[i]);
		for (int i = 0; i < bombs.length; ++i)
			resetActor(bombs[i]);
		for (int i = 0; i < enemies.length; ++i)
			resetActor(enemies[i]);
		for (int i = 0; i < gimmicks.length; ++i)
			resetActor(gimmicks[i]);
		for (int i = 0; i < projectiles.length; ++i)
			resetActor(projectiles[i]);
		for (int i = 0; i < effectPool.length; ++i)
			resetActor(effectPool[i]);
		for (int i = 0; i < popups.length; ++i)
			resetActor(popups[i]);
		for (int i = 0; i < goals.length; ++i)
			resetActor(goals[i]);
		for (int i = 0; i < props.length; ++i)
			resetActor(props[i]);
		// Init stage
		player[0] = 0;
		player[2] = player[4] = 128;
		frame = 0;
		stageFlags = 0;
		theme = themes[v / 7];
		themeOffset = v / 7 * 3;
		if (gameMode == 1)
			timeLeft = timeHalf * 30 * 30;
		else
			timeLeft = 10800;
		// Load from storage
		DataInputStream stream;
		// Stage files are grouped seven days per resource, so day/7 picks the file and day%7 the
		// entry within it.
		stream = new DataInputStream(openResource(700 + stage / 7));
		stream.skipBytes(stage % 7 * 4);
		// The header holds one int offset per day; after skipping day%7 of them and reading one,
		// this jumps to that absolute offset, e.g. day%7=2 has consumed 12 bytes, so skip
		// offset-8-4.
		stream.skipBytes(stream.readInt() - stage % 7 * 4 - 4);
		for (int i = 0; i < header.length; ++i)
			header[i] = stream.readByte();
		stream.readShort();
		stream.readInt();
		stream.readInt();
		stream.readInt();
		mapWidth = stream.readInt();
		mapHeight = stream.readInt();
		// Each tile stores four corner heights, one signed byte each, in row-major order.
		heights = new byte[mapWidth * mapHeight * 4];
		stream.read(heights);
		// Init tiles
		tiles = new int[mapWidth * mapHeight][8];
		for (int by = 0; by < mapHeight; ++by) {
			for (int bx = 0; bx < mapWidth; ++bx) {
				tiles[bx + by * mapWidth][1] = sampleHeight(bx * 256 + 128, by * 256 + 128);
				tiles[bx + by * mapWidth][3] = -1;
				// A first corner of -1 marks a solid tile; its corners are flattened to 0 so the
				// floor and sampled heights treat it as flat.
				if (heights[(bx + by * mapWidth) * 4] == -1) {
					tiles[bx + by * mapWidth][0] = 1;
					for (int i = 0; i < 4; ++i)
						heights[(bx + by * mapWidth) * 4 + i] = 0;
				} else if ((bx & 1) == 1 && (by & 1) == 1) {
					tiles[bx + by * mapWidth][0] = 4;
				} else {
					if (stage % 7 != 0)
						tiles[bx + by * mapWidth][0] = 2;
					else
						tiles[bx + by * mapWidth][0] = 0;
				}
			}
		}
		// Load spawns
		spawns = new int[stream.readInt()][6];
		for (int i = 0; i < spawns.length; ++i) {
			spawns[i][0] = stream.readByte();
			spawns[i][1] = stream.readByte();
			spawns[i][2] = stream.readByte();
			spawns[i][3] = stream.readByte();
			spawns[i][4] = stream.readUnsignedShort();
			spawns[i][5] = stream.readByte();
			stream.readByte();
			int x = spawns[i][0];
			int z = spawns[i][1];
			int type = spawns[i][4] & 0xFF;
			// The high byte of the short selects the spawn category and the low byte is its type.
			switch (spawns[i][4] & 0xFF00) {
			case 0x100:
				// In mode 1 only the first unitCount units are placed; the rest keep their reset
				// state.
				if (gameMode == 1 && type >= unitCount)
					continue;
				characters[type][0] = type;
				characters[type][2] = x * 256 + 128;
				characters[type][4] = z * 256 + 128;
				characters[type][3] = sampleHeight(characters[type][2], characters[type][4]);
				break;
			case 0x200:
				initSlot(x, z, type);
				tiles[x + z * mapWidth][0] = 0;
				break;
			case 0x300:
				spawnActor(x, z, type);
				performAction(type);
				tiles[x + z * mapWidth][0] = 0;
				break;
			case 0x400:
				spawnActor(x, z, 20 + type);
				performAction(20 + type);
				// Type 22 brings two companions placed six tiles to either side and two tiles
				// forward.
				if (20 + type == 22) {
					spawnActor(x - 6, z + 2, 23);
					spawnActor(x + 6, z + 2, 24);
				}
				break;
			case 0x600:
				// A 0x600 entry on an unsuitable tile is kept and later placed at a random kind-2
				// tile; clearing spawns[i][4] marks it as placed here so that pass skips it.
				if (!isInBounds(x, z) || tiles[x + z * mapWidth][0] != 2)
					continue;
				tiles[x + z * mapWidth][3] = type;
				spawns[i][4] = 0;
				break;
			case 0x700:
				// The low two bits of type give a quarter-turn heading in 1024 steps, the rest
				// pick the object kind.
				spawnObject(x, z, spawns[i][2], spawns[i][3], (-type & 3) * 1024, type >> 2, i);
				loadActorResources(70 + (type >> 2));
				switch (type >> 2) {
				case 10:
					loadModelSlot(5);
					break;
				case 11:
					loadModelSlot(6);
					break;
				case 13:
					loadModelSlot(7);
					break;
				}
				break;
			case 0x800:
				// Here spawn bytes 2 and 3 are the width and depth of a rectangle made solid.
				for (int by = spawns[i][1]; by < spawns[i][1] + spawns[i][3]; ++by)
					for (int bx = spawns[i][0]; bx < spawns[i][0] + spawns[i][2]; ++bx)
						tiles[bx + by * mapWidth][0] = 1;
				break;
			case 0x900:
				// Only the first free effect slot is used; if none is free the spawn is dropped.
				for (int j = 0; j < props.length; ++j) {
					if (props[j][0] != -1)
						continue;
					props[j][0] = type / 4;
					props[j][8] = (-type & 3) * 1024;
					props[j][2] = x * 256 + 128;
					props[j][4] = z * 256 + 128;
					props[j][3] = sampleHeight(props[j][2], props[j][4]);
					loadModelSlot(9 + props[j][0]);
					break;
				}
				break;
			}
		}
		stream.close();
		// Init slots
		for (int i = 0; i < characters.length; ++i) {
			if (characters[i][0] == -1)
				continue;
			characters[i][16] = -1;
			characters[i][23] = -1;
			characters[i][24] = 0;
			characters[i][26] = 0;
			for (int j = 27; j < 35; ++j)
				characters[i][j] = 0;
			if (gameMode == 1) {
				characters[i][8] = 2048;
				initStageFlags(characters[i]);
				if (characters[i] == player)
					characters[i][22] = volumeLevel;
				// Swaps this unit's position with a random later unit, e.g. i=1 and unitCount=4
				// picks j in 1..3, shuffling start points in mode 1.
				final int j = randomInt(unitCount - i) + i;
				if (characters[j] != characters[i] && characters[j][0] != -1) {
					int x = characters[j][2];
					int y = characters[j][3];
					int z = characters[j][4];
					characters[j][2] = characters[i][2];
					characters[j][3] = characters[i][3];
					characters[j][4] = characters[i][4];
					characters[i][2] = x;
					characters[i][3] = y;
					characters[i][4] = z;
				}
			}
			// Clears kind-2 tiles in the 3x3 block around each unit so units never start boxed in.
			for (int z = (characters[i][4] >> 8) - 1; z <= (characters[i][4] >> 8) + 1; ++z) {
				for (int x = (characters[i][2] >> 8) - 1; x <= (characters[i][2] >> 8) + 1; ++x) {
					if (!isInBounds(x, z) || tiles[x + z * mapWidth][0] != 2)
						continue;
					tiles[x + z * mapWidth][0] = 0;
				}
			}
		}
		// For each open tile, kind-2 tiles next to a blocked line that are less than 384 higher
		// are opened, and when this tile also stands 384 or more above the neighbour, one tile
		// beyond and one to the side as well, keeping paths across height steps usable.
		for (int bz = 0; bz < mapHeight; ++bz) {
			for (int bx = 0; bx < mapWidth; ++bx) {
				if (tiles[bx + bz * mapWidth][0] != 0 && tiles[bx + bz * mapWidth][0] != 2)
					continue;
				for (int j = 0; j < 4; ++j) {
					int[] dir = directions[j];
					int gx = bx + dir[0];
					int gz = bz + dir[1];
					if (!isInBounds(gx, gz))
						continue;
					if (isLineBlocked(bx, bz, gx, gz) && tiles[gx + gz * mapWidth][1] < tiles[bx + bz * mapWidth][1] + 384) {
						if (tiles[gx + gz * mapWidth][0] == 2)
							tiles[gx + gz * mapWidth][0] = 0;
						if (tiles[bx + bz * mapWidth][1] < tiles[gx + gz * mapWidth][1] + 384)
							continue;
						int fx = gx + dir[0];
						int fz = gz + dir[1];
						if (isInBounds(fx, fz) && tiles[fx + fz * mapWidth][0] == 2)
							tiles[fx + fz * mapWidth][0] = 0;
						// Stepping by the swapped direction moves sideways; landing on an odd/odd
						// tile steps once more forward to leave that grid.
						gx = gx + dir[1];
						gz = gz + dir[0];
						if ((gx & 1) == 1 && (gz & 1) == 1) {
							gx = gx + dir[0];
							gz = gz + dir[1];
						}
						if (!isInBounds(gx, gz) || tiles[gx + gz * mapWidth][0] != 0) {
							if (!isInBounds(gx, gz) || tiles[gx + gz * mapWidth][0] != 2) {
								// If the side tile is neither open nor kind 2, the opposite side
								// is tried instead.
								gx -= dir[1] * 2;
								gz -= dir[0] * 2;
							}
							if (isInBounds(gx, gz) && tiles[gx + gz * mapWidth][0] == 2)
								tiles[gx + gz * mapWidth][0] = 0;
						}
					}
				}
			}
		}
		buildTileFlags();
		for (int i = 0; i < spawns.length; ++i) {
			if ((spawns[i][4] & 0xff00) != 0x600)
				continue;
			// Up to 100 random tries per pending 0x600 entry; if all miss, the entry gets no tile.
			for (int j = 0; j < 100; ++j) {
				int bx = randomInt(mapWidth);
				int bz = randomInt(mapHeight);
				if (tiles[bx + bz * mapWidth][0] != 2 || tiles[bx + bz * mapWidth][3] != -1)
					continue;
				tiles[bx + bz * mapWidth][3] = spawns[i][4] & 0xff;
				break;
			}
		}
		// Randomize
		remaining = 0;
		// Days that are multiples of seven keep every kind-2 tile.
		if (stage % 7 != 0) {
			int k = 0;
			for (int i = 0; i < mapWidth * mapHeight; ++i) {
				if (tiles[i][0] == 2)
					++remaining;
				if (tiles[i][0] == 0) {
					++k;
				}
			}
			// Leaves kind-2 tiles at 20% of all open-or-kind-2 tiles, 40% from day 28; e.g. k=60
			// and remaining=40 before day 28 gives r=40-20=20 to open.
			int r = remaining - (k + remaining) * (stage < 28 ? 20 : 40) / 100;
			for (int i = 0; i < r; ++i) {
				// Each removal gets up to 100 random tries, so fewer than r tiles may be opened.
				for (int j = 0; j < 100; ++j) {
					int bx = randomInt(mapWidth);
					int bz = randomInt(mapHeight);
					if (tiles[bx + bz * mapWidth][0] != 2 || tiles[bx + bz * mapWidth][3] != -1)
						continue;
					tiles[bx + bz * mapWidth][0] = 0;
					--remaining;
					break;
				}
			}
		}
		// Load model
		System.out.println("Load model");
		loadModel(13, 400 + v, -1, 500 + v / 7);
		if (!hasResource(600 + v)) {
			objects = new int[0][17];
		} else {
			loadActorResources(20 + v / 7 - 1);
			DataInputStream stream1 = new DataInputStream(openResource(600 + v));
			objects = new int[stream1.readInt()][17];
			int[] data = new int[objects.length * 8];
			frameData[26] = data;
			for (int i = 0; i < objects.length; ++i) {
				data[i * 8 + 0] = 20 + v / 7 - 1;
				data[i * 8 + 1] = stream1.readShort();
				data[i * 8 + 2] = stream1.readShort();
				data[i * 8 + 3] = stream1.readShort();
				data[i * 8 + 4] = stream1.readShort();
				data[i * 8 + 5] = stream1.readShort();
				data[i * 8 + 6] = stream1.readShort();
				data[i * 8 + 7] = 0;
				objects[i][0] = i;
				objects[i][2] = stream1.readShort();
				objects[i][3] = stream1.readShort();
				objects[i][4] = stream1.readShort();
			}
			stream1.close();
		}
		camX = player[2];
		camY = player[3];
		camZ = player[4];
		setCamera(player[2], player[3], player[4]);
		System.gc();
	}

	public final void renderFloor(Graphics3D g, boolean light) {
		final int dx = light ? 0x10 : 0;
		final int dy = light ? 0x40 : 0x80;
		int n = 0;
		for (int bz = 0; bz < mapHeight; ++bz) {
			int[] vertices;
			vertices = new int[mapWidth * 4 * 3];
			int[] colors = new int[mapWidth];
			int c0 = 0;
			for (int bx = 0; bx < mapWidth; ++bx) {
				final int[] tile = tiles[bx + bz * mapWidth];
				int c;
				c = Math.min(
						(heights[n + 0] + heights[n + 1] + heights[n + 2] + heights[n + 3]) * 4 + dy, 255)
						* (tile[0] != 1 && tile[0] != 4 ? 256 : 65536);
				colors[c0 / 12] = c;
				// Corners are inset by 8 units so adjacent tiles show a thin gap; vertex order
				// 0,1,3,2 walks the quad's perimeter.
				vertices[c0++] = (bx + 0) * 256 + 8;
				vertices[c0++] = heights[n + 0] * 128 + dx;
				vertices[c0++] = (bz + 0) * 256 + 8;
				vertices[c0++] = (bx + 1) * 256 - 8;
				vertices[c0++] = heights[n + 1] * 128 + dx;
				vertices[c0++] = (bz + 0) * 256 + 8;
				vertices[c0++] = (bx + 1) * 256 - 8;
				vertices[c0++] = heights[n + 3] * 128 + dx;
				vertices[c0++] = (bz + 1) * 256 - 8;
				vertices[c0++] = (bx + 0) * 256 + 8;
				vertices[c0++] = heights[n + 2] * 128 + dx;
				vertices[c0++] = (bz + 1) * 256 - 8;
				n += 4;
			}
			layout.setAffineTrans(cameraTrans);
			// One draw call per row keeps each vertex array at width*12 ints.
			g.renderPrimitives(null, 0, 0, layout, effect, 0x4000400 | (light ? 64 : 0), mapWidth,
					vertices, new int[mapWidth * 4 * 3], colors, new int[mapWidth]);
		}
	}

	public final void renderObjects(Graphics3D g) {
		// The visible window extends 3072 units behind the camera and 2048 ahead on each axis, in
		// 256-unit tiles.
		final int znear = Math.max(0, (camZ - 3072) >> 8);
		final int zfar = Math.min(mapHeight, (camZ + 2048) >> 8);
		final int xnear = Math.max(0, (camX - 3072) >> 8);
		final int xfar = Math.min(mapWidth, (camX + 2048) >> 8);
		for (int i = 0; i < objects.length; ++i) {
			final int[] object = objects[i];
			if (object[2] >= camX - 3072 && object[2] <= camX + 2048 && object[4] >= camZ - 3072
					&& object[4] <= camZ + 2048) {
				addSprite(object[2], object[3] + 128, object[4], 0, 128, -64 - i, 26, object[0], 0, 4096, 4096, 0);
			}
		}
		for (int i = 0; i < props.length; ++i) {
			if (props[i][0] == -1 || props[i][2] < camX - 3072 || props[i][2] > camX + 2048
					|| props[i][4] < camZ - 3072 || props[i][4] > camZ + 2048)
				continue;
			renderFigure(g, props[i][2], props[i][3], props[i][4], props[i][8] + 2048, 0, 0, 4096,
					4096, 4096, 9 + props[i][0], 0, 0);
		}
		for (int bz = znear; bz < zfar; ++bz) {
			for (int bx = xnear; bx < xfar; ++bx) {
				final int[] tile = tiles[bx + bz * mapWidth];
				int h = tile[1];
				int sx = 4096;
				int sy = 4096;
				int kind, pose;
				if (tile[0] == 2) {
					kind = 21;
					pose = 0;
					// Once tile[5] is positive the pose advances every 7.5 ticks, and the tile is
					// skipped once it reaches 3.
					if (tile[5] > 0 && (pose = 1 + tile[5] * 4 / 30) >= 3)
						continue;
					pose += themeOffset;
				} else if (tile[0] == 3) {
					if (tile[5] > 0)
						continue;
					kind = 22;
					pose = tile[3];
					if (tile[2] < 15) {
						// While tile[2] is under 15 the sprite bobs and squashes; at 15 it settles
						// at a fixed height.
						h += 128 * Util3D.sin(tile[2] * 1024 / 15) >> 12;
						final int s = 15 - tile[2];
						sx = 4096 - Util3D.sin(tile[2] * 4096 / 15) * s / 15;
						sy = 4096 - Util3D.cos(tile[2] * 4096 / 15) * s / 15;
					} else
						h += 128;
					h += 128;
				} else
					continue;
				h += 128;
				addSprite(bx * 256 + 128, h, bz * 256 + 128, 0, 0, -64, kind, pose, 0, sx, sy, 0);
			}
		}
		for (int i = 0; i < bombs.length; ++i) {
			if (bombs[i][0] == -1 || (bombs[i][1] & 1) == 0)
				continue;
			// Cycles four animation frames, advancing every 7.5 ticks; flag bit 3 holds frame 0.
			int anim = (frameCounter * 4 / 30) & 3;
			if ((bombs[i][1] & (1 << 3)) != 0)
				anim = 0;
			addSprite(bombs[i][2], bombs[i][3] + 128, bombs[i][4], 0, 0, -80, 23, bombs[i][0] * 4 + anim,
					0, 4096, 4096, 0);
		}
	}

}
