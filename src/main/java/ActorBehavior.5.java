import com.mascotcapsule.micro3d.v3.Util3D;

public class ActorBehavior extends GameState {
	public static boolean enabled = true;
	private static String text;
	private static byte[] buffer;

	/**
	 * Reuses the preallocated spawn-point array for the slot and fills in its index, position and
	 * ground height.
	 */
	public final int[] initSlot(int tileX, int tileY, int slot) { int[] slotData = this.goals[slot];
		slotData[0] = slot;
		// Positions are in 1/256-tile units; +128 puts the point at the tile centre, e.g. tile
		// (3,5) gives (896,1408).
		slotData[2] = tileX * 256 + 128; slotData[4] = tileY * 256 + 128;
		slotData[3] = this.sampleHeight(slotData[2], slotData[4]);
		return slotData;
	}

	/**
	 * Opens the goal once this goal type's condition holds, and sends the level on when the player
	 * stands on it long enough.
	 */
	public final void checkGoal(int[] actor) {
		boolean shouldSpawn = actor[0] == -1;
		if (shouldSpawn) {return;}
		shouldSpawn = true;

		// Each case starts from true and ANDs over the entities, so an empty list leaves the goal
		// open.
		switch (this.goalTypes[actor[0]]) {
		case 1:
			for (int i = 0; i < this.enemies.length; i++) {shouldSpawn = shouldSpawn ? this.enemies[i][0] == -1 : false;}
			break;

		case 2:
			for (int i = 0; i < this.tiles.length; i++) {shouldSpawn = shouldSpawn ? this.tiles[i][0] != 2 : false;}
			break;

		case 3:
			for (int i = 0; i < this.tiles.length; i++) {shouldSpawn = shouldSpawn ? this.tiles[i][3] == -1 : false;}
			if ((this.stageFlags & 1) != 0) {shouldSpawn = false;}
			break;

		case 4:
			shouldSpawn = (this.stageFlags & 1) != 0;
			break;

		case 5:
			shouldSpawn = (this.stageFlags & 2) != 0;
			break;

		case 6:
			shouldSpawn = (this.stageFlags & 4) == 0;
			for (int i = 0; i < this.enemies.length; i++) {shouldSpawn = shouldSpawn ? this.enemies[i][0] == -1 : false;}
			break;

		case 7:
			shouldSpawn = false;
			// Any live enemy sets this and keeps it set; then every tile must also be other than
			// type 2.
			for (int i = 0; i < this.enemies.length; i++) {shouldSpawn = shouldSpawn ? true : this.enemies[i][0] != -1;}
			for (int i = 0; i < this.tiles.length; i++) {shouldSpawn = shouldSpawn ? this.tiles[i][0] != 2 : false;}
			break;

		case 8:
			for (int i = 0; i < this.enemies.length; i++) {shouldSpawn = shouldSpawn ? this.enemies[i][0] == -1 : false;}
			if (shouldSpawn) {
				int terminalsClaimed = 0;

				for (int i = 0; i < this.tiles.length; i++) {
					if (this.tiles[i][0] == 2) {
						terminalsClaimed++;
					}
				}

				// Integer math: half of tileGoalCount rounded down, e.g. 7 gives 3.
				if (terminalsClaimed < this.tileGoalCount * 5 / 10) {
					shouldSpawn = false;
				}
			}

			break;

		default:
			break;
		}

		if (shouldSpawn) {
			// The request fires only on the first frame the goal opens; actor[10] then counts
			// frames and resets while closed.
			if (actor[10] == 0) {
				this.requestStageWithArray(20, actor);
			}
			
			actor[10] = actor[10] + 1;
		} else {
			actor[10] = 0;
		}
		
		// the player has to stand on the goal for a while once it is open
		if (actor[10] < 30) {return;}
		if (this.player[0] == -1) {return;}
		if (this.player[9] != 0 && this.player[9] != 1) {return;}
		// Within a quarter tile (64 units) of the goal on each axis.
		if (Math.abs(this.player[2] - actor[2]) >= 64) {return;}
		if (Math.abs(this.player[4] - actor[4]) >= 64) {return;}

		{
			// The target stage depends on stage % 7: values 0..3 skip ahead by 1 or 2 plus the
			// goal index, and 4..6 step back by that amount.
			int rand = this.stage % 7;

			if (rand < 4) {
				this.nextStage = this.stage + (rand == 1 ? 1 : 2) + actor[0];
			} else {
				this.nextStage = this.stage - rand + 0;
			}

			this.prepareStageChange();
			this.setState(65568);
		}
	}

	/**
	 * Claims the first free slot (type -1) in effects; returns null when all are in use, and the
	 * caller must handle that.
	 */
	public final int[] allocEffect(int tileX, int tileY, int targetX, int kind, int phase) {
		int[] effect = null;

		for (int i = 0; i < this.blasts.length; i++) {
			effect = this.blasts[i];
			if (effect[0] == -1) {break;}
			effect = null;
		}

		if (effect != null) {
			effect[0] = kind;
			effect[15] = phase;
			effect[2] = tileX;
			effect[3] = tileY;
			effect[4] = targetX;
			this.requestStageWithArray(16, effect);
		}

		return effect;
	}

	/**
	 * Claims the first free enemy slot, or returns null when none is free. Facing 2048 is half of
	 * the 4096-unit circle.
	 */
	public final int[] spawnActor(int tileX, int tileY, int kind) {
		int[] actor = null;

		for (int i = 0; i < this.enemies.length; i++) {
			actor = this.enemies[i];
			if (actor[0] == -1) {break;}
			actor = null;
		}

		if (actor != null) {
			actor[0] = kind;
			actor[2] = tileX * 256 + 128; actor[4] = tileY * 256 + 128;
			actor[3] = this.sampleHeight(actor[2], actor[4]);
			actor[8] = 2048;
			actor[15] = 2048;
			actor[14] = 1;
			actor[1] |= 16 | 256;
			actor[16] = -1;

			switch (actor[0]) {
			case 1:
			case 12:
				actor[1] |= 4;
				break;

			case 5:
			case 11:
			case 13:
				actor[14] = 2;
				break;

			case 14:
				actor[14] = 3;
				break;

			case 20:
				actor[14] = 3;
				// Doubles per power level, capped at 999999 so the value cannot overflow.
				for (int i = 0; i < this.counters[0]; i++) {actor[14] = Math.min(actor[14] * 2, 999999);}
				actor[1] |= 32 | 128;
				break;

			case 21:
				actor[14] = 5;
				for (int i = 0; i < this.counters[1]; i++) {actor[14] = Math.min(actor[14] * 2, 999999);}
				actor[1] |= 32 | 128;
				break;

			case 22:
				actor[14] = 7;
				actor[1] |= 32 | 128;
				actor[1] &= ~256;
				break;

			case 23:
			case 24:
				actor[14] = 3;
				actor[1] |= 128;
				actor[1] &= ~256;
				break;

			default:
				break;
			}
		}

		return actor;
	}

	/**
	 * References are cleared before the slot is freed, so no character keeps an index to a reused
	 * object.
	 */
	public final void removeActor(int[] target) {
		// drop every reference a character still holds to this object
		for (int i = 0; i < this.characters.length; i++) {
			int[] holder = this.characters[i];

			if (holder[16] != -1 && this.bombs[holder[16]] == target) {
				holder[16] = -1;
			}

			if (holder[23] != -1 && this.bombs[holder[23]] == target) {
				holder[23] = -1;
			}
		}

		// Leaves an effect at the removed object's spot, reusing its kind and phase.
		this.allocEffect(target[2], target[3], target[4], target[0], target[15]);

		this.resetActor(target);
	}

	public final void tickActor(int[] actor) {
		boolean shouldSpawn = actor[0] == -1;
		if (shouldSpawn) {return;}

		if (actor[12] > 0) {actor[12]--;}
		actor[10]++;

		// Slots 27..34 are countdown timers clamped at zero.
		for (int i = 27; i < 27 + 8; i++) {actor[i] = actor[i] > 0 ? actor[i] - 1 : 0;}
		actor[1] &= ~(64 | 512);

		{
			int pressed = 0;
			int held = 0;

			if (actor == this.player) {
				pressed = this.pressedKeys;
				held = this.keysHeld;

				// reversed controls: each direction key acts as the opposite one
				if (actor[32] > 0) {
					// Clears all direction bits so that only the swapped directions set below
					// remain.
					pressed &= ~0xF0154;
					held &= ~0xF0154;

					for (int i = 0; i < 4; i++) {
						// (i + 2) % 4 is the opposite of each of the four directions.
						if ((this.keysHeld & GameState.directionKeys[i]) != 0) {held |= GameState.directionKeys[(i + 2) % 4];}
						if ((this.pressedKeys & GameState.directionKeys[i]) != 0) {pressed |= GameState.directionKeys[(i + 2) % 4];}
					}
				}
			} else {
				held = pressed = this.computeMoveFlags(actor);
			}

			if (actor[31] > 0) {
				// Facing 0..4095 divided by 1024 gives one of the four direction indices.
				int facing = actor[8] / 1024;

				if (this.canMove(actor, actor[2] >> 8, actor[4] >> 8, (actor[2] + 129 * GameState.directions[facing][0]) >> 8, (actor[4] + 129 * GameState.directions[facing][1]) >> 8, false)) {
					held = (held & ~0xF0154) | GameState.directionKeys[facing];
				}
			}

			if (actor[9] != 0 && actor[9] != 1) {
				if (actor[9] == 10) {
					// Adding one map width before the modulo keeps negative positions wrapping
					// onto the map.
					actor[2] = (actor[2] + actor[5] + this.mapWidth * 256) % (this.mapWidth * 256);
					actor[3] += actor[6];
					actor[4] = (actor[4] + actor[7] + this.mapHeight * 256) % (this.mapHeight * 256);
					actor[6] -= 16;

					// State 10 is a jump that lasts actor[11] frames; on landing it either settles
					// or hops on.
					if (actor[10] == actor[11]) {
						actor[3] = this.sampleHeight(actor[2], actor[4]);

						if (this.isWalkable(actor[2] >> 8, actor[4] >> 8, (actor[20] & 2) != 0, (actor[20] & 1) != 0)) {
							// Works back to the jump's start tile to compare its height with the
							// landing tile.
							int startX = (actor[2] - actor[5] * actor[11] + this.mapWidth * 256 >> 8) % this.mapWidth;
							int startY = (actor[4] - actor[7] * actor[11] + this.mapHeight * 256 >> 8) % this.mapHeight;
							int landX = actor[2] >> 8;
							int landY = actor[4] >> 8;

							// A drop of 384 or more lands in state 12 for 30 frames.
							if (this.tiles[startX + startY * this.mapWidth][1] >= this.tiles[landX + landY * this.mapWidth][1] + 384) {
								actor[9] = 12;
								actor[11] = 30;
							} else {
								actor[9] = 0;
							}

							actor[10] = 0;
						} else {
							// landed where it cannot stand: hop one more tile forward
							actor[10] = 0;
							actor[11] = 16;
							// Sine and cosine use a 4096 scale, so >>12 gives a unit step of -1, 0
							// or 1.
							int stepX = -Util3D.sin(actor[8]) >> 12;
							int stepY = -Util3D.cos(actor[8]) >> 12;
							actor[5] = stepX * 256 / actor[11];
							actor[7] = stepY * 256 / actor[11];
							int nextX = ((actor[2] >> 8) + this.mapWidth + stepX) % this.mapWidth;
							int nextY = ((actor[4] >> 8) + this.mapHeight + stepY) % this.mapHeight;
							// The vertical speed falls by 16 each frame; 8*frames gives the arc,
							// plus an even share of the height change.
							actor[6] = 8 * actor[11] + (this.tiles[nextX + nextY * this.mapWidth][1] - actor[3]) / actor[11];
							this.playSound(23);
						}
					}
				} else if ((actor[9] == 12 || actor[9] == 30 || actor[9] == 13) && actor[10] == actor[11]) {
					actor[9] = 0;
					actor[10] = 0;
				}
			} else {
				if (((pressed & 1048608) != 0 || actor[29] > 0 && this.tiles[(actor[2] >> 8) + (actor[4] >> 8) * this.mapWidth][4] == 0)
						&& actor[16] == -1 && actor[30] == 0) {
					int bombCount = this.countTargets(actor[0]);
					int bombX = actor[2] >> 8;
					int bombY = actor[4] >> 8;

					if (this.isWalkable(bombX, bombY, false, false)) {
						if (bombCount < actor[17]) {
							this.spawnUnit(actor, bombX, bombY);
							this.requestStageWithArray(18, actor);
						}
					} else if ((pressed & 1048608) != 0 && (actor[20] & 32) != 0 && this.isWalkable(bombX, bombY, false, true)) {
						// lay a line of bombs in the facing direction
						int angle = actor[8] + 512 & 3072;
						int dirX = -Util3D.sin(angle) == 0 ? 0 : -Util3D.sin(angle) < 0 ? -1 : 1;
						int dirY = -Util3D.cos(angle) == 0 ? 0 : -Util3D.cos(angle) < 0 ? -1 : 1;

						// Keeps placing bombs until the actor's bomb limit is reached, or stops at
						// a blocked tile.
						for (; bombCount < actor[17]; bombCount++) {
							bombX += dirX;
							bombY += dirY;

							if (!this.isWalkable(bombX, bombY, false, false) || this.isLineBlocked(bombX - dirX, bombY - dirY, bombX, bombY)) {
								break;
							}

							this.spawnUnit(actor, bombX, bombY);
							this.requestStageWithArray(18, actor);
						}
					}
				}

				// Holding the button for 30 frames over an object picks it up; leaving its tile
				// restarts the count.
				if ((actor[20] & 16) != 0 && (held & 1048608) != 0 && actor[16] == -1) {
					actor[24]++;

					if (actor[24] <= 30) {
						int found = -1;

						for (int i = 0; i < this.bombs.length; i++) {
							int[] other = this.bombs[i];

							if (other[0] != -1) {
								if (other[2] >> 8 == actor[2] >> 8 && other[4] >> 8 == actor[4] >> 8) {
									found = i;
								}
							}
						}

						if (found == -1) {
							actor[24] = 0;
						} else if (actor[24] == 30) {
							actor[23] = found;
							this.bombs[found][1] &= ~1;
						}
					}
				} else {
					// On release, a held object is thrown at speed 128 if its tile is walkable,
					// otherwise it is removed.
					if (actor[24] >= 30 && actor[23] != -1) {
						int[] other = this.bombs[actor[23]];

						if (this.isWalkable(other[2] >> 8, other[4] >> 8, false, true)) {
							int angle = (actor[8] + 512) & 3072;
							other[2] = (other[2] >> 8) * 256 + 128; other[4] = (other[4] >> 8) * 256 + 128;
							other[5] = -((Util3D.sin(angle) * 128) >> 12);
							other[7] = -((Util3D.cos(angle) * 128) >> 12);
							other[9] = 21;
							other[1] |= 1;
							this.playSound(39);
						} else {
							this.resetActor(other);
						}
					}

					actor[23] = -1;
					actor[24] = 0;
				}

				if (actor[9] == 1) {actor[9] = 0;}

				for (int i = 0; i < GameState.directionKeys.length && actor[9] == 0; i++) {
					if ((held & GameState.directionKeys[i]) != 0) {
						// turn towards the pressed direction by at most a quarter turn
						int turn = (i * 1024 - actor[8] + 2048) & 4095;
						turn -= 2048;
						turn = Math.min(Math.max(turn, -512), 512);
						actor[8] += turn;
						actor[8] &= 4095;

						actor[9] = 1;

						// The actor moves only once it fully faces the key's direction; until then
						// it just turns.
						if (actor[8] != i * 1024) {
							actor[1] |= 64;
							break;
						}

						int distance = actor[19];

						if (actor[27] > 0) {
							distance = 120;
						} else if (actor[28] > 0) {
							distance = 12;
						}

						int stepX = GameState.directions[i][0];
						int stepY = GameState.directions[i][1];
						int newX = actor[2] + stepX * distance;
						int newY = actor[4] + stepY * distance;
						int tileX = newX >> 8;
						int tileY = newY >> 8;
						// Offset from the tile centre, in -128..127.
						int paddedX = (newX & 0xFF) - 128;
						int paddedY = (newY & 0xFF) - 128;
						int signX = paddedX == 0 ? 0 : paddedX < 0 ? -1 : 1;
						int signY = paddedY == 0 ? 0 : paddedY < 0 ? -1 : 1;

						if (this.canMove(actor, tileX, tileY, tileX + stepX, tileY + stepY, false)) {
							// keep the actor centred across the direction of travel
							if (stepY != 0) {
								int min = Math.min(Math.abs(paddedX), distance);
								newY -= stepY * min;
								newX -= signX * min;
							} else {
								int min = Math.min(Math.abs(paddedY), distance);
								newX -= stepX * min;
								newY -= signY * min;
							}
						} else if (stepX != 0 && signX == stepX) {
							newX -= stepX * Math.min(distance, Math.abs(paddedX));
						} else if (stepY != 0 && signY == stepY) {
							newY -= stepY * Math.min(distance, Math.abs(paddedY));
						}

						actor[2] = newX;
						actor[4] = newY;
						actor[3] = this.sampleHeight(newX, newY);

						if ((pressed & GameState.directionKeys[i]) != 0) {
							int fromX = newX >> 8;
							int fromY = newY >> 8;
							int toX = (newX + stepX * 129) >> 8;
							int toY = (newY + stepY * 129) >> 8;

							// A jump starts only toward a walkable tile across a blocked edge, and
							// only if that tile is less than 384 higher.
							if (this.isWalkable(toX, toY, (actor[20] & 2) != 0, (actor[20] & 1) != 0) && this.isLineBlocked(fromX, fromY, toX, toY)) {
								int fromHeight = this.tiles[fromX + fromY * this.mapWidth][1];
								int toHeight = this.tiles[toX + toY * this.mapWidth][1];

								if (toHeight < fromHeight + 384) {
									this.requestStageWithArray(toHeight < fromHeight ? 23 : 22, actor);
									actor[9] = 10;
									actor[10] = 0;
									actor[11] = 16;
									actor[5] = ((toX * 256) + 128 - newX) / actor[11];
									actor[7] = ((toY * 256) + 128 - newY) / actor[11];
									actor[6] = 8 * actor[11] + (toHeight - fromHeight) / actor[11];
								}
							}
						}

						if ((actor[20] & 8) != 0) {
							int pushX = (newX + stepX * 129) >> 8;
							int pushY = (newY + stepY * 129) >> 8;

							for (int i2 = 0; i2 < this.bombs.length; i2++) {
								int[] pushed = this.bombs[i2];

								if (pushed[0] != -1 && pushed[9] != 20 && (pushed[1] & 1) != 0) {
									if (pushed[2] >> 8 == pushX && pushed[4] >> 8 == pushY) {
										if (Math.abs(pushed[3] - actor[3]) < 256) {
											// A push goes ahead only if the tile beyond the object
											// is free; the object then slides at 64 per frame.
											if (this.isWalkable(pushX * 2 - (newX >> 8), pushY * 2 - (newY >> 8), false, false)) {
												pushed[2] = pushX * 256 + 128; pushed[4] = pushY * 256 + 128;
												pushed[5] = (pushX - (newX >> 8)) * 64;
												pushed[7] = (pushY - (newY >> 8)) * 64;
												pushed[9] = 20;
											}
										}
									}
								}
							}
						}

						// Picking up an item marks the tile empty and sets stage flag 4.
						int[] tile = this.tiles[(newX >> 8) + (newY >> 8) * this.mapWidth];

						if (tile[0] == 3) {
							this.applyUpgrade(actor, tile[3]);
							tile[0] = 0;
							tile[3] = -1;
							this.stageFlags |= 4;
							this.requestStageWithArray(17, actor);
						}
					}
				}
			}

			if ((pressed & 2097152) != 0 || (pressed & 4194304) != 0) {
				if ((actor[9] == 0 || actor[9] == 1 || actor[9] == 10)) {
					if (actor[16] != -1 && actor[9] != 10) {
						int[] other = this.bombs[actor[16]];

						int angle = actor[8] + 512 & 3072;
						other[2] = (other[2] >> 8) * 256 + 128; other[4] = (other[4] >> 8) * 256 + 128;
						other[3] += 384;
						other[5] = -((Util3D.sin(angle) * 64) >> 12);
						other[7] = -((Util3D.cos(angle) * 64) >> 12);
						other[6] = 128;
						other[9] = 10;
						other[1] |= 1;

						actor[9] = 13;
						actor[10] = 0;
						actor[11] = 7;
						actor[16] = -1;

						this.playSound(23);
					} else {
						// Priority order: stop one of this actor's sliding bombs, then lift an
						// object, then detonate its oldest bomb.
						int slidingIndex = -1;
						int liftIndex = -1;
						int oldestIndex = -1;

						for (int i = 0; i < this.bombs.length; i++) {
							int[] other = this.bombs[i];

							if (other[0] != -1) {
								if ((actor[20] & 4) != 0 && (other[1] & 1) != 0) {
									if (other[2] >> 8 == actor[2] >> 8 && other[4] >> 8 == actor[4] >> 8) {
										if (Math.abs(other[3] - actor[3]) <= 256) {
											liftIndex = i;
										}
									}
								}

								if (other[0] == 1 && (other[1] & 1) != 0 && (other[1] & 8) == 0 && other[13] == actor[0]) {
									// The largest frame count marks the bomb placed longest ago.
									if (oldestIndex == -1 || other[10] > this.bombs[oldestIndex][10]) {
										oldestIndex = i;
									}
								}

								if (other[9] == 20 && other[13] == actor[0]) {
									slidingIndex = i;
								}
							}
						}

						if (slidingIndex != -1) {
							int[] other = this.bombs[slidingIndex];
							other[9] = 0;
							other[2] = (other[2] >> 8) * 256 + 128; other[4] = (other[4] >> 8) * 256 + 128;
							other[3] = this.sampleHeight(other[2], other[4]);
							this.playSound(18);
						} else if (liftIndex != -1 && actor[9] != 10) {
							actor[9] = 30;
							actor[10] = 0;
							actor[11] = 7;
							actor[16] = liftIndex;

							this.bombs[actor[16]][1] &= ~1;

							this.playSound(22);
						} else if (oldestIndex != -1) {
							this.removeActor(this.bombs[oldestIndex]);
						}
					}
				}
			}

			// carried objects follow the actor
			if (actor[16] != -1) {
				int[] other = this.bombs[actor[16]];

				other[2] = actor[2]; other[3] = actor[3]; other[4] = actor[4];
			}

			if (actor[23] != -1) {
				int[] other = this.bombs[actor[23]];

				other[2] = actor[2]; other[3] = actor[3]; other[4] = actor[4];
			}

			if (actor[9] == 2) {
				if (actor[10] >= actor[11]) {
					if (this.gameMode == 1) {
						// scatter the lost power-ups over free tiles
						final int[] spawnMarkers = new int[69];
						int numMarkers = 0;

						// The first marker always goes into slot 0, since the count is zero here.
						if ((actor[20] & 1) != 0) {numMarkers++; spawnMarkers[0] = 8;}
						if ((actor[20] & 2) != 0) {spawnMarkers[numMarkers++] = 9;}
						if ((actor[20] & 4) != 0) {spawnMarkers[numMarkers++] = 10;}
						if ((actor[20] & 8) != 0) {spawnMarkers[numMarkers++] = 11;}
						if ((actor[20] & 16) != 0) {spawnMarkers[numMarkers++] = 12;}
						if ((actor[20] & 32) != 0) {spawnMarkers[numMarkers++] = 13;}

						for (int i = 1; i < actor[17]; i++) {spawnMarkers[numMarkers++] = 0;}
						for (int i = 24; i < actor[19]; i += 2) {spawnMarkers[numMarkers++] = 2;}

						if (actor[18] != 10) {
							for (int i = 3; i < actor[18]; i++) {spawnMarkers[numMarkers++] = 1;}
						} else {
							spawnMarkers[numMarkers++] = 20;
						}

						switch (actor[21]) {
						case 1:
							spawnMarkers[numMarkers++] = 16;
							break;

						case 2:
							spawnMarkers[numMarkers++] = 17;
							break;

						case 3:
							spawnMarkers[numMarkers++] = 18;
							break;

						case 4:
							spawnMarkers[numMarkers++] = 19;
							break;

						default:
							break;
						}

						for (int i = 0; i < numMarkers; i++) {
							// Up to 100 random tries for each marker; a marker with no free tile
							// is dropped.
							for (int counter = 0; counter < 100; counter++) {
								int numTiles = this.mapWidth * this.mapHeight;
								int[] tile = this.tiles[this.randomInt(numTiles)];

								if (tile[0] == 0 || tile[0] == 2) {
									if (tile[3] == -1 && tile[4] == 0) {
										tile[0] = 3;
										tile[3] = spawnMarkers[i];
										tile[2] = 0;
										tile[5] = 0;
										break;
									}
								}
							}
						}

						this.resetActor(actor);
						this.initStageFlags(actor);
						this.dirtyFlags |= 1 << 1;
						return;
					}

					actor[21] = 0;
					actor[20] = 0;

					// Game over only when no lives are left; otherwise one life is used and the
					// stage restarts.
					if (this.lives == 0) {
						this.setState(65552);
						GameState.gameOver = true;
						return;
					}

					this.lives = Math.max(this.lives - 1, 0);
					this.startStage(65536, true);
				}
			}
		}
	}

	/**
	 * When lenient, a blocked edge still passes if the target tile is less than 384 higher than
	 * the start.
	 */
	public final boolean canMove(int[] actor, int fromX, int fromY, int toX, int toY, boolean lenient) {
		if (this.isWalkable(toX, toY, (actor[20] & 2) != 0, (actor[20] & 1) != 0)) {
			if (!this.isLineBlocked(fromX, fromY, toX, toY)) {
				return true;
			} else if (lenient) {
				int horizDiff = this.tiles[toX + toY * this.mapWidth][1];
				int vertDiff = this.tiles[fromX + fromY * this.mapWidth][1];

				if (horizDiff < vertDiff + 384) {
					return true;
				}
			}
		}

		return false;
	}

}
