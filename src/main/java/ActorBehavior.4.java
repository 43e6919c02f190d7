import com.mascotcapsule.micro3d.v3.Util3D;

/** 碰撞处理与具体实体行为 */
public class ActorBehavior extends GameState {

    public static boolean enabled = true;

    private static String diacriticChars;

    private static String text;

    private static byte[] buffer;

    /** Advances one gimmick entity by a frame according to its type. */
    public final void updateEntity(int[] entry) {
        final int type = entry[0];
        if (type == -1) return;
        // Column 12 counts down to zero and blocks re-triggering while above zero, as in case 3.
        if (entry[12] > 0) entry[12]--;
        // Column 10 is the frame counter of the current state; most cases below compare it against
        // fixed frame numbers, so they depend on it being advanced before the switch.
        entry[10]++;
        final int[] area = super.spawns[entry[13]];

        switch (type) {
            case 0:
                for (int ti = 0; ti < super.characters.length; ti++) {
                    final int[] target = super.characters[ti];
                    if (target[0] == -1) continue;
                    // Only actors within 32 units on both X and Z, an eighth of a cell, are
                    // launched.
                    if (Math.abs(target[2] - entry[2]) > 32 || Math.abs(target[4] - entry[4]) > 32)
                        continue;
                    if (target[9] != 0 && target[9] != 1 && target[9] != 12) continue;
                    target[9] = 10;
                    target[10] = 0;
                    target[11] = 32;
                    target[8] = entry[8];
                    // The sin/cos result is scaled by 4096, so the shift yields -1, 0 or 1 per
                    // axis, and only for the four axis-aligned headings.
                    final int spdX = -Util3D.sin(target[8]) >> 12;
                    final int spdZ = -Util3D.cos(target[8]) >> 12;
                    // Column 11 holds 32 frames, so each frame covers 256/32 = 8 units and the
                    // actor travels one full cell of 256.
                    target[5] = spdX * 256 / target[11];
                    target[7] = spdZ * 256 / target[11];
                    // Adding the map size before the modulo keeps a step of -1 from cell 0
                    // non-negative and wraps it to the opposite border.
                    final int cellX = ((target[2] >> 8) + super.mapWidth + spdX) % super.mapWidth;
                    final int cellZ = ((target[4] >> 8) + super.mapHeight + spdZ) % super.mapHeight;
                    // The vertical speed starts at 8*frames and adds the height gap per frame, so
                    // the difference of target tile height and current height is spread evenly
                    // over the flight.
                    target[6] =
                            8 * target[11] + (super.tiles[cellX + cellZ * super.mapWidth][1] - target[3]) / target[11];
                    requestStageWithArray(24, target);
                    entry[9] = 31;
                    entry[10] = 0;
                    entry[11] = 15;
                }
                // Once the 15-frame cooldown set above has run out, the pad returns to its idle
                // state.
                if (entry[9] != 31 || entry[10] != entry[11]) break;
                entry[9] = 0;
                entry[10] = 0;
                break;
            case 1:
            case 12:
                // Type 1 fires when any tile of its area has column 4 set; type 12 fires when a
                // living actor that is not mid-launch stands inside the area.
                if (entry[9] != 31 && entry[0] == 1) {
                    for (int zi = area[1]; zi < area[1] + area[3]; zi++) {
                        for (int xi = area[0]; xi < area[0] + area[2]; xi++) {
                            if (super.tiles[xi + zi * super.mapWidth][4] == 0) continue;
                            entry[9] = 31;
                            entry[10] = 0;
                            entry[11] = 240;
                            requestStageWithArray(26, entry);
                        }
                    }
                }
                if (entry[9] != 31 && entry[0] == 12) {
                    for (int ti = 0; ti < super.characters.length; ti++) {
                        final int[] target = super.characters[ti];
                        final int tx = target[2] >> 8;
                        final int tz = target[4] >> 8;
                        if (target[0] == -1 || target[9] == 10) continue;
                        if (tx < area[0] || tx >= area[0] + area[2]) continue;
                        if (tz < area[1] || tz >= area[1] + area[3]) continue;
                        entry[9] = 31;
                        entry[10] = 0;
                        entry[11] = 240;
                        requestStageWithArray(31, entry);
                    }
                }
                // On the first and last frame of the 240-frame active phase, bit 8 of stateFlags
                // is recomputed so that it stays set while any type 1 or 12 switch is still
                // counting.
                if (entry[9] == 31 && (entry[10] == 0 || entry[10] == entry[11])) {
                    super.stageFlags &= ~8;
                    for (int gi = 0; gi < super.gimmicks.length; gi++) {
                        final int[] gate = super.gimmicks[gi];
                        if (gate[0] == 1 || gate[0] == 12) {
                            if (gate[10] < gate[11]) super.stageFlags |= 8;
                        }
                    }
                }
                if (entry[9] != 31 || entry[10] != entry[11]) break;
                if (entry[0] == 1) clearStageIfMatch(26);
                entry[9] = 0;
                entry[10] = 0;
                break;
            case 2:
                final int forwardX = -Util3D.sin(entry[8]) >> 12;
                final int forwardZ = -Util3D.cos(entry[8]) >> 12;
                // The margin is half a cell along the push axis and zero across it, so items stop
                // half a cell short of the downstream edge.
                final int marginX = Math.abs(forwardX) * 128;
                final int marginZ = Math.abs(forwardZ) * 128;
                final int minX = area[0] * 256 + marginX;
                final int maxX = (area[0] + area[2]) * 256 - marginX;
                final int minZ = area[1] * 256 + marginZ;
                final int maxZ = (area[1] + area[3]) * 256 - marginZ;

                final int[][][] layers = new int[][][] { super.bombs, super.characters };
                for (int li = 0; li < layers.length; li++) {
                    for (int ti = 0; ti < layers[li].length; ti++) {
                        final int[] target = layers[li][ti];
                        final int tx = target[2];
                        final int tz = target[4];
                        // Bit 512 marks an item already moved this frame; it is not cleared here,
                        // so a single conveyor moves each item at most once until that bit is
                        // reset.
                        if (target[0] == -1 || (target[1] & 512) != 0
                                || (target[9] != 0 && target[9] != 1)) continue;
                        if (tx < minX - forwardX || tx > maxX - forwardX) continue;
                        if (tz < minZ - forwardZ || tz > maxZ - forwardZ) continue;
                        // These four sums skip items within 128 units of any area corner measured
                        // diagonally, which keeps the corners from carrying.
                        if (tx - minX + (tz - minZ) < 128) continue;
                        if (maxX - tx + (tz - minZ) < 128) continue;
                        if (tx - minX + (maxZ - tz) < 128) continue;
                        if (maxX - tx + (maxZ - tz) < 128) continue;
                        // Items more than 128 above the ground are airborne and are not carried.
                        if (target[3] > sampleHeight(target[2], target[4]) + 128) continue;
                        final int targetCellX = (tx + forwardX * 128) >> 8;
                        final int targetCellZ = (tz + forwardZ * 128) >> 8;
                        boolean blocked = false;
                        for (int lj = 0; lj < layers.length; lj++) {
                            for (int tj = 0; tj < layers[lj].length; tj++) {
                                final int[] other = layers[lj][tj];
                                // Anything with bit 1 set in the cell half a cell ahead blocks the
                                // move, so solid items queue instead of overlapping.
                                if (other[0] == -1 || (other[1] & 1) == 0 || other == target)
                                    continue;
                                if ((other[2] >> 8) == targetCellX && (other[4] >> 8) == targetCellZ) {
                                    blocked = true;
                                }
                            }
                        }
                        if (blocked) continue;

                        // Moves 16 units per frame along the push direction.
                        final int previewX = tx + forwardX * 16;
                        final int previewZ = tz + forwardZ * 16;
                        // The offset of the item from its cell centre; the lines below pull it
                        // back toward the centre line across the belt by up to 16 units per frame.
                        final int fracX = (previewX & 255) - 128;
                        final int fracZ = (previewZ & 255) - 128;
                        final int stepX = fracX == 0 ? 0 : fracX < 0 ? -1 : 1;
                        final int stepZ = fracZ == 0 ? 0 : fracZ < 0 ? -1 : 1;
                        int dropX, dropZ;
                        if (forwardZ != 0) {
                            int amount = Math.abs(fracX);
                            if (amount > 16) amount = 16;
                            dropZ = previewZ - forwardZ * amount;
                            dropX = previewX - stepX * amount;
                        } else {
                            int amount = Math.abs(fracZ);
                            if (amount > 16) amount = 16;
                            dropX = previewX - forwardX * amount;
                            dropZ = previewZ - stepZ * amount;
                        }
                        target[2] = Math.min(Math.max(dropX, minX), maxX);
                        target[4] = Math.min(Math.max(dropZ, minZ), maxZ);
                        target[3] = sampleHeight(target[2], target[4]);
                        target[1] |= 512;
                    }
                }
                break;
            case 3:
                final int walkCell = (entry[2] >> 8) + (entry[4] >> 8) * super.mapWidth;
                if (super.tiles[walkCell][4] != 0 && entry[12] == 0) {
                    // Column 12 is set to 30 to debounce the switch so one press does not toggle
                    // it repeatedly.
                    entry[12] = 30;
                    entry[9] = 31;
                    entry[10] = 0;
                    entry[11] = 15;
                }
                if (entry[9] != 31 || entry[10] != entry[11]) break;
                entry[1] ^= 8192;
                entry[9] = 0;
                entry[10] = 0;
                for (int gi = 0; gi < super.gimmicks.length; gi++) {
                    final int[] gate = super.gimmicks[gi];
                    // Adding 2048 reverses every conveyor; the tile flags must be rebuilt
                    // afterwards since they cache the directions.
                    if (gate[0] == 2) gate[8] = (gate[8] + 2048) & 4095;
                }
                buildTileFlags();
                requestStageWithArray(27, entry);
                break;
            case 4:
                // The walker moves while idle and also during frames 60..124 of its lift sequence,
                // carrying the held item.
                if (entry[9] == 0 || (entry[9] == 30 && entry[10] >= 60 && entry[10] <= 124)) {
                    entry[2] += (-Util3D.sin(entry[8]) * 16) >> 12;
                    entry[4] += (-Util3D.cos(entry[8]) * 16) >> 12;
                    final int groundY = sampleHeight(entry[2], entry[4]) + 1024;
                    if (entry[3] < groundY) entry[3] = Math.min(entry[3] + 16, groundY);
                    else if (entry[3] > groundY) entry[3] = Math.max(entry[3] - 16, groundY);
                    if (entry[2] < area[0] * 256 + 128
                            || entry[2] > (area[0] + area[2]) * 256 - 128
                            || entry[4] < area[1] * 256 + 128
                            || entry[4] > (area[1] + area[3]) * 256 - 128) {
                        // Turns around when it passes within half a cell of the area border.
                        entry[8] = (entry[8] + 2048) & 4095;
                    }
                }
                if (entry[9] == 30) {
                    // The lift sequence lowers for 15 frames, raises, carries, then repeats the
                    // drop at 139..184; each 15-frame run of 68 moves 1020 units.
                    if (entry[10] >= 15 && entry[10] < 30) entry[3] -= 68;
                    if (entry[10] >= 45 && entry[10] < 60) entry[3] += 68;
                    if (entry[10] >= 139 && entry[10] < 154) entry[3] -= 68;
                    if (entry[10] >= 169 && entry[10] < 184) entry[3] += 68;
                    if (entry[10] == 15 || entry[10] == 139) requestStageWithArray(28, entry);
                    // At frame 30 the last solid object on the same cell is picked up; its index
                    // is kept in column 16.
                    if (entry[10] == 30) {
                        entry[16] = -1;
                        for (int li = 0; li < super.bombs.length; li++) {
                            final int[] drop = super.bombs[li];
                            if (drop[0] != -1 && (drop[1] & 1) != 0
                                    && (drop[2] >> 8) == (entry[2] >> 8)
                                    && (drop[4] >> 8) == (entry[4] >> 8)) {
                                entry[16] = li;
                            }
                        }
                    }
                    if (entry[10] >= 30 && entry[10] <= 154 && entry[16] != -1) {
                        final int[] drop = super.bombs[entry[16]];
                        if (drop[0] != -1 && (drop[1] & 1) != 0) {
                            drop[2] = entry[2];
                            drop[4] = entry[4];
                            drop[3] = entry[3];
                            drop[10] = 0;
                            drop[9] = 0;
                            // If another object already sits in the landing cell, the counter
                            // rewinds to 30 and carrying goes on until a free cell is reached.
                            if (entry[10] == 154) {
                                for (int li = 0; li < super.bombs.length; li++) {
                                    final int[] other = super.bombs[li];
                                    if (other[0] != -1 && other != drop
                                            && (other[2] >> 8) == (drop[2] >> 8)
                                            && (other[4] >> 8) == (drop[4] >> 8)) {
                                        entry[10] = 30;
                                    }
                                }
                            }
                            if (entry[10] == 154) {
                                // The dropped object is snapped to its cell centre, e.g. x = 700
                                // gives 2*256+128 = 640.
                                drop[2] = (drop[2] >> 8) * 256 + 128;
                                drop[4] = (drop[4] >> 8) * 256 + 128;
                                drop[3] = sampleHeight(drop[2], drop[4]);
                                entry[16] = -1;
                            }
                        } else {
                            entry[16] = -1;
                        }
                    }
                    if (entry[10] == 199) {
                        entry[9] = 0;
                        entry[10] = 0;
                    }
                }
                // Lifting starts only at a cell centre above a linked entry and not within 30
                // frames of the last cycle.
                if (entry[9] == 0 && entry[10] > 30 && (entry[2] & 255) == 128
                        && (entry[4] & 255) == 128
                        && findLinkedEntry(entry[2] >> 8, entry[4] >> 8) != null) {
                    entry[9] = 30;
                    entry[10] = 0;
                }
                break;
            case 5:
                if (entry[9] != 0) {
                    if (entry[10] == 15) {
                        allocObject(entry[2], entry[3], entry[4], entry[5], entry[6],
                                entry[7], 0, 3, 64);
                        requestStageWithArray(35, entry);
                    }
                    if (entry[10] == entry[11]) {
                        entry[9] = 0;
                        entry[10] = 0;
                    }
                    break;
                }
                entry[2] += (-Util3D.sin(entry[8]) * 16) >> 12;
                entry[4] += (-Util3D.cos(entry[8]) * 16) >> 12;
                int groundY = sampleHeight(entry[2], entry[4]);
                if (entry[3] < groundY) entry[3] = Math.min(entry[3] + 16, groundY);
                else if (entry[3] > groundY) entry[3] = Math.max(entry[3] - 16, groundY);
                if ((entry[2] & 255) == 128 && (entry[4] & 255) == 128 && randomInt(5) == 0
                        || entry[2] < area[0] * 256 + 128 || entry[2] > (area[0] + area[2]) * 256 - 128
                        || entry[4] < area[1] * 256 + 128
                        || entry[4] > (area[1] + area[3]) * 256 - 128) {
                    entry[8] = (entry[8] + 2048) & 4095;
                }
                if ((entry[2] & 255) != 128 || (entry[4] & 255) != 128 || randomInt(3) != 0) break;
                // Picks an offset of -5..5; it moves across the heading, using cos for X and sin
                // for Z, and a jump is only made onto a free tile with column 0 equal to zero.
                final int sign = randomInt(11) - 5;
                final int targetCellX = (entry[2] >> 8) + sign * (-Util3D.cos(entry[8]) >> 12);
                final int targetCellZ = (entry[4] >> 8) + sign * (-Util3D.sin(entry[8]) >> 12);
                if (!isInBounds(targetCellX, targetCellZ)
                        || super.tiles[targetCellX + targetCellZ * super.mapWidth][0] != 0) break;
                // The jump lasts 64 steps of velocity; the 128 in the vertical term gives an
                // upward arc on top of the height gap.
                entry[5] = (targetCellX - (entry[2] >> 8)) * 256 / 64;
                entry[6] = 128 + (super.tiles[targetCellX + targetCellZ * super.mapWidth][1] - entry[3]) / 64;
                entry[7] = (targetCellZ - (entry[4] >> 8)) * 256 / 64;
                entry[9] = 3;
                entry[10] = 0;
                entry[11] = 30;
                break;
            case 6:
                if (entry[10] == 150) entry[10] = 0;
                if (entry[10] == 1) setPendingStage(36);
                if (entry[10] == 45) clearStageIfMatch(36);
                // Bursts on frames 0, 8 and 16 of a 150-frame cycle, trying up to 8 random cells
                // within 7 of the entity.
                if ((entry[10] & 7) != 0 || entry[10] >= 20) break;
                for (int attempt = 0; attempt < 8; attempt++) {
                    final int cellX = (entry[2] >> 8) + randomInt(15) - 7;
                    final int cellZ = (entry[4] >> 8) + randomInt(15) - 7;
                    if (!isWalkable(cellX, cellZ, false, true)) continue;
                    allocObject(entry[2], entry[3], entry[4],
                            (cellX - (entry[2] >> 8)) * 256 / 32,
                            128 + (super.tiles[cellX + cellZ * super.mapWidth][1] - entry[3]) / 64,
                            (cellZ - (entry[4] >> 8)) * 256 / 32, 0, 11, 64);
                    spawnEffect(entry[2], entry[3] + 256, entry[4], 0, 48, 0, 8);
                    break;
                }
                break;
            case 7:
                if (entry[10] == 1) {
                    // On frame 1 of each 300-frame cycle the row is re-picked at random inside the
                    // area and the heading flipped.
                    entry[4] = (area[1] + randomInt(area[3])) * 256 + 128;
                    entry[8] = (entry[8] + 2048) & 4095;
                }
                if (entry[10] == 300) entry[10] = 0;
                if (entry[10] == 220) {
                    // Heading 1024 sends the sweep in one direction along X, any other heading the
                    // opposite way, spanning 80 units of travel.
                    final int dir = entry[8] == 1024 ? -128 : 128;
                    requestStageFull(38, entry[2] - 40 * dir, entry[3], entry[4],
                            entry[2] + 40 * dir, entry[3], entry[4], 80);
                }
                if ((entry[10] & 7) != 0 || entry[10] < 260) break;
                for (int attempt = 0; attempt < 4; attempt++) {
                    final int cellX = area[0] + randomInt(area[2]);
                    final int cellZ = area[1] + randomInt(area[3]);
                    if (super.tiles[cellX + cellZ * super.mapWidth][0] != 0) continue;
                    allocObject(cellX * 256 + 128,
                            super.tiles[cellX + cellZ * super.mapWidth][1] - -8192, cellZ * 256 + 128, 0,
                            -128, 0, entry[8], 2, 64);
                    break;
                }
                break;
            case 8:
                if (entry[10] == 210) entry[12] = 30;
                if (entry[10] == 240) {
                    entry[10] = 0;
                    final int spawnDirX = -Util3D.sin(entry[8]) >> 12;
                    final int spawnDirZ = -Util3D.cos(entry[8]) >> 12;
                    allocObject(entry[2], entry[3] + 256, entry[4], spawnDirX * 42, 0,
                            spawnDirZ * 42, entry[8], 0, 64);
                    spawnEffect(entry[2] + spawnDirX * 128, entry[3] + 128,
                            entry[4] + spawnDirZ * 128, 0, 0, 0, 8);
                    setPendingStage(39);
                }
                if (super.tiles[(entry[2] >> 8) + (entry[4] >> 8) * super.mapWidth][4] != 0) {
                    spawnEffect(entry[2], entry[3] + 128, entry[4], 0, 32, 0, 8);
                    resetActor(entry);
                }
                break;
            case 9:
                for (int ti = 0; ti < super.characters.length; ti++) {
                    final int[] target = super.characters[ti];
                    if (target[0] == -1) continue;
                    if (Math.abs(target[2] - entry[2]) >= 32
                            || Math.abs(target[4] - entry[4]) >= 32) continue;
                    allocEffect(entry[2], entry[3], entry[4], 0, 3);
                    resetActor(entry);
                }
                if (super.tiles[(entry[2] >> 8) + (entry[4] >> 8) * super.mapWidth][4] != 0) {
                    allocEffect(entry[2], entry[3], entry[4], 0, 3);
                    resetActor(entry);
                }
                break;
            case 10:
                // The counter maps a 180-frame period to a full turn; nesting sin gives a smooth
                // swing of up to about 512 units along the heading around the area centre.
                final int oscillate = 512 * Util3D.sin(Util3D.sin(entry[10] * 4096 / 180) / 4) >> 12;
                entry[2] = (area[0] * 2 + area[2]) * 128
                        + ((oscillate * -Util3D.sin(entry[8])) >> 12);
                entry[4] = (area[1] * 2 + area[3]) * 128
                        + ((oscillate * -Util3D.cos(entry[8])) >> 12);
                for (int ti = 0; ti < super.characters.length; ti++) {
                    final int[] target = super.characters[ti];
                    if (target[0] == -1 || Math.abs(target[2] - entry[2]) > 128
                            || Math.abs(target[3] - entry[3]) > 128
                            || Math.abs(target[4] - entry[4]) > 128) continue;
                    tryBeginAttack(target);
                }
                break;
            case 11:
                if (entry[9] != 0 || Math.abs(super.player[2] - entry[2]) > 128
                        || Math.abs(super.player[4] - entry[4]) > 128 || super.player[9] != 0) break;
                if (super.player[8] != entry[8]) break;
                // Only fires while the player faces the same quarter as the entity and holds the
                // matching direction input.
                if ((super.keysHeld & GameState.directionKeys[super.player[8] / 1024]) == 0) break;
                entry[9] = 31;
                entry[10] = 0;
                changeStage(65584);
                break;
            case 13:
                if (entry[10] >= 15 && entry[10] < 75) entry[3] += 64;
                if (entry[10] >= 210 && entry[10] < 240) entry[3] -= 128;
                // Tiles of type 0 and 5 inside the area turn to 0 between frames 31 and 239 and to
                // 5 otherwise; other tile types are left alone.
                for (int zi = 0; zi < area[3]; zi++) {
                    for (int xi = 0; xi < area[2]; xi++) {
                        int[] tile = super.tiles[area[0] + xi + (area[1] + zi) * super.mapWidth];
                        if (tile[0] == 5 || tile[0] == 0) {
                            tile[0] = entry[10] > 30 && entry[10] < 240 ? 0 : 5;
                        }
                    }
                }
                if (entry[10] == 240) {
                    // At frame 240 every actor still inside the area is hit, then debris bursts
                    // for three frames.
                    triggerEvent(15);
                    requestStageWithArray(30, entry);
                    for (int ti = 0; ti < super.characters.length; ti++) {
                        final int[] target = super.characters[ti];
                        final int tx = target[2] >> 8;
                        final int tz = target[4] >> 8;
                        if (target[0] != -1 && tx >= area[0] && tx < area[0] + area[2]
                                && tz >= area[1] && tz < area[1] + area[3]) {
                            tryBeginAttack(target);
                        }
                    }
                }
                if (entry[10] >= 240 && entry[10] < 243) {
                    for (int pi = 0; pi < area[2] + area[3]; pi++) {
                        final int angle = randomInt(4096);
                        final int offX = Util3D.sin(angle) * area[2] * 128 * 3 / 2 >> 12;
                        final int offZ = Util3D.cos(angle) * area[3] * 128 * 3 / 2 >> 12;
                        spawnEffect(entry[2] + offX, entry[3], entry[4] + offZ, offX / 128 + randomInt(8) - 4,
                                randomInt(16), offZ / 128 + randomInt(8) - 4, 9);
                    }
                }
                if (entry[10] == 300) {
                    clearStageIfMatch(30);
                    entry[10] = 0;
                }
                break;
        }
    }

    /** Rebuilds the direction flags of every tile from the type-2 gimmicks. */
    public final void buildTileFlags() {
        // Column 7 is rebuilt from scratch, so every type-2 gimmick must be in its current
        // orientation before this runs; case 3 of updateEntity turns them and then calls this.
        for (int i = 0; i < super.tiles.length; i++) super.tiles[i][7] = 0;
        for (int gi = 0; gi < super.gimmicks.length; gi++) {
            final int[] gate = super.gimmicks[gi];
            if (gate[0] != 2) continue;
            final int[] area = super.spawns[gate[13]];
            // The area is clipped to the map, so a gate reaching past the border only marks tiles
            // inside it.
            final int startX = Math.max(area[0], 0);
            final int endX = Math.min(area[0] + area[2], super.mapWidth) - 1;
            final int startZ = Math.max(area[1], 0);
            final int endZ = Math.min(area[1] + area[3], super.mapHeight) - 1;
            // Converts the 12-bit angle (0..4095) into a quarter index 0..3, e.g. 2048*4>>12 = 2;
            // the result picks bit 0..3 for the area fill, 4..7 for the far edge and 8..11 for the
            // near edge.
            final int direction = (gate[8] * 4) >> 12;
            for (int zi = startZ; zi <= endZ; zi++)
                for (int xi = startX; xi <= endX; xi++) super.tiles[xi + zi * super.mapWidth][7] |= 1 << direction;
            // Mark the two opposite edges of the area along the direction
            switch (direction) {
                case 0:
                    for (int xi = startX; xi <= endX; xi++) {
                        super.tiles[xi + endZ * super.mapWidth][7] |= 16 << direction;
                        super.tiles[xi + startZ * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
                case 1:
                    for (int zi = startZ; zi <= endZ; zi++) {
                        super.tiles[endX + zi * super.mapWidth][7] |= 16 << direction;
                        super.tiles[startX + zi * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
                case 2:
                    for (int xi = startX; xi <= endX; xi++) {
                        super.tiles[xi + startZ * super.mapWidth][7] |= 16 << direction;
                        super.tiles[xi + endZ * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
                case 3:
                    for (int zi = startZ; zi <= endZ; zi++) {
                        super.tiles[startX + zi * super.mapWidth][7] |= 16 << direction;
                        super.tiles[endX + zi * super.mapWidth][7] |= 256 << direction;
                    }
                    break;
            }
        }
        for (int i = 0; i < super.tiles.length; i++) {
            final int[] tile = super.tiles[i];
            // Bits 1 and 4 are opposite directions; a tile pushed both ways by overlapping gates
            // is left with neither, and bits 2 and 8 are treated the same way.
            if ((tile[7] & 5) == 5) tile[7] &= ~5;
            if ((tile[7] & 10) == 10) tile[7] &= ~10;
            // Packs each tile into corner*4+side, so 0..3 are the far-edge tiles, 4..7 interior,
            // 8..11 near-edge, and 12..19 the corner tiles where two perpendicular gates meet; -1
            // means no direction.
            int corner = 1;
            int side = -1;
            // The far-edge mark takes priority over the near-edge mark when a tile carries both.
            if ((tile[7] & 240) != 0) corner = 0;
            else if ((tile[7] & 3840) != 0) corner = 2;
            switch (tile[7] & 15) {
                case 1:
                    side = 0;
                    break;
                case 2:
                    side = 1;
                    break;
                case 4:
                    side = 2;
                    break;
                case 8:
                    side = 3;
                    break;
                case 3:
                    // For two perpendicular directions, the edge bit of one of them decides which
                    // of the two is kept as the side, with corner 3 or 4 telling the two cases
                    // apart.
                    if ((tile[7] & 32) != 0) { corner = 3; side = 1; } else { corner = 4; side = 0; }
                    break;
                case 6:
                    if ((tile[7] & 64) != 0) { corner = 3; side = 2; } else { corner = 4; side = 1; }
                    break;
                case 9:
                    if ((tile[7] & 16) != 0) { corner = 3; side = 0; } else { corner = 4; side = 3; }
                    break;
                case 12:
                    if ((tile[7] & 128) != 0) { corner = 3; side = 3; } else { corner = 4; side = 2; }
                    break;
            }
            // Any mix of three or more direction bits, or none at all, matches no case and ends up
            // as -1.
            if (side == -1) tile[7] = -1;
            else tile[7] = corner * 4 + side;
        }
    }

}
