public class ActorBehavior extends GameState {

    private static byte[] buffer;

    public final boolean hasBlockerAt(int x, int y, boolean checkAwake) {
        int[][][] characters = {super.bombs, super.blasts};
        for (int listIndex = 0; listIndex < characters.length; ++listIndex) {
            for (int actorIndex = 0; actorIndex < characters[listIndex].length; ++actorIndex) {
                int[] actor;
                // Skipped entries are free slots, entries whose bit 0 is clear, and, when
                // checkAwake is set, units that still have more than 45 ticks to run before
                // reaching their limit in index 11.
                if ((actor = characters[listIndex][actorIndex])[0] == -1 || (actor[1] & 1) == 0 || (checkAwake && characters[listIndex] == super.bombs) && actor[10] < actor[11] - 45) {
                    continue;
                }
                // Positions are 8.8 fixed point: the high bits give the cell and the low byte the
                // offset inside it, so a value of 0x0580 is cell 5 at its centre.
                int actorX = actor[2] >> 8;
                int actorY = actor[4] >> 8;
                // Only cells that share a row or column with the actor and lie strictly within its
                // reach in index 15 are candidates; the walk below then confirms that the path
                // from the actor to the cell is open.
                if (actorX == x && y < actorY + actor[15] && y > actorY - actor[15] || actorY == y && x < actorX + actor[15] && x > actorX - actor[15]) {
                    int stepX = x - actorX == 0 ? 0 : x - actorX < 0 ? -1 : 1;
                    int stepY = y - actorY == 0 ? 0 : y - actorY < 0 ? -1 : 1;
                    // The walk stops at the first cell that is not walkable or is tile kind 2 or
                    // 3, unless the entry has kind 3, which passes through those tiles; a blocked
                    // edge between two cells also ends it.
                    for (; isWalkable(actorX, actorY, true, true) && ((super.tiles[actorX + actorY * super.mapWidth][0] != 2 && super.tiles[actorX + actorY * super.mapWidth][0] != 3) || actor[0] == 3); actorX += stepX, actorY += stepY) {
                        if (actorX == x && actorY == y) {
                            return true;
                        }
                        if (isLineBlocked(actorX, actorY, actorX + stepX, actorY + stepY)) {
                            break;
                        }
                    }
                }
            }
        }
        // Props of kinds 9 and 13 block their whole area; kind 10 blocks only the cells of its
        // area that lie within one cell of the prop's own position.
        for (int objectIndex = 0; objectIndex < super.gimmicks.length; ++objectIndex) {
            int[] object;
            int[] hitbox = super.spawns[(object = super.gimmicks[objectIndex])[13]];
            switch (object[0]) {
                case 9:
                case 13:
                    if (x >= hitbox[0] && x < hitbox[0] + hitbox[2] && y >= hitbox[1] && y < hitbox[1] + hitbox[3]) {
                        return true;
                    }
                    break;
                case 10:
                    if (x >= hitbox[0] && x < hitbox[0] + hitbox[2] && y >= hitbox[1] && y < hitbox[1] + hitbox[3] && Math.abs((object[2] >> 8) - x) <= 1 && Math.abs((object[4] >> 8) - y) <= 1) {
                        return true;
                    }
            }
        }
        for (int particleIndex = 0; particleIndex < super.projectiles.length; ++particleIndex) {
            int[] particle;
            if ((particle = super.projectiles[particleIndex])[0] == -1) {
                continue;
            }
            int sweepFrames;
            int startX = particle[2] >> 8;
            int startY = particle[4] >> 8;
            // The end point is the start plus velocity times the frames left, computed before the
            // shift so that sub-cell motion adds up; with start 0x0280, velocity 0x40 and 4 frames
            // the end is 0x0380, which is cell 3.
            int endX = particle[2] + particle[5] * (sweepFrames = particle[11] - particle[10]) >> 8;
            int endY = particle[4] + particle[7] * sweepFrames >> 8;
            if (x >= Math.min(startX, endX) && x <= Math.max(startX, endX) && y >= Math.min(startY, endY) && y <= Math.max(startY, endY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the input bits for an automated actor: 0x200000 marks a threat or an urge to act, the
     * direction keys in index 26 steer, and 0x100020 is set once a place to shelter from the
     * actor's own blast has been found.
     */
    public final int computeMoveFlags(int[] actor) {
        int moveFlags = 0;
        int actorX = actor[2] >> 8;
        int actorY = actor[4] >> 8;
        // The unit scan runs every tick when index 21 is 1 and otherwise on about one tick in 100.
        if (actor[21] == 1 || randomInt(100) == 0) {
            for (int objectIndex = 0; objectIndex < super.bombs.length; ++objectIndex) {
                int[] object;
                if ((object = super.bombs[objectIndex])[0] != 1 || object[13] != actor[0] || (object[1] & 1) == 0) {
                    continue;
                }
                // If the actor's own cell is already covered, the loop ends without setting the
                // flag.
                if (hasBlockerAt(actorX, actorY, false)) break;
                if (actor[21] == 1 && randomInt(60) != 0) {
                    int objectX = object[2] >> 8;
                    int objectY = object[4] >> 8;
                    for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
                        int[] otherActor;
                        if ((otherActor = super.characters[actorIndex])[0] == -1 || otherActor == actor) continue;
                        int otherX = otherActor[2] >> 8;
                        int otherY = otherActor[4] >> 8;
                        if (objectX != otherX || otherY >= objectY + object[15] || otherY <= objectY - object[15]) {
                            if (objectY != otherY || otherX >= objectX + object[15] || otherX <= objectX - object[15]) continue;
                        }
                        moveFlags |= 0x200000;
                    }
                    break;
                }
                moveFlags |= 0x200000;
                break;
            }
        }
        if ((actor[20] & 4) != 0 && randomInt(20) == 0 && findLinkedEntry(actorX, actorY) != null) {
            moveFlags |= 0x200000;
        }
        if (actor[16] != -1) {
            moveFlags |= 0x200000;
        }
        // Converts the angle to a quarter turn: adding 512 rounds to the nearest multiple of 1024,
        // and & 3 wraps it, so 1500 becomes 1.
        int facingBytes = (actor[8] + 512) / 1024 & 3;
        // Index 26 alternates: a tick with -1 picks a new direction, and the next tick replays it
        // and clears it again.
        if (actor[26] == -1) {
            int validDirections = 0;
            int passableDirections = 0;
            int visibleOccupiedDirections = 0;
            boolean chaseOnly = randomInt(10) == 0;
            for (int direction = 0; direction < 4; ++direction) {
                int candidateOffsetX = GameState.directions[direction][0];
                int candidateOffsetY = GameState.directions[direction][1];
                // The probe point sits half a cell plus twice the step size in index 19 away from
                // the actor; with a step of 16 it is 160/256 of a cell ahead.
                int candidateX = actor[2] + (128 + actor[19] * 2) * candidateOffsetX >> 8;
                int candidateY = actor[4] + (128 + actor[19] * 2) * candidateOffsetY >> 8;
                if ((actorX != candidateX || actorY != candidateY) && !canMove(actor, actorX, actorY, candidateX, candidateY, true) || super.tiles[candidateX + candidateY * super.mapWidth][4] != 0) {
                    continue;
                }
                int[] candidateTile;
                // The corridor check is used only when a unit is on the actor's cell and a linked
                // entry is found there; its reach in index 15 limits how far the scan must go.
                if (super.tiles[actorX + actorY * super.mapWidth][6] != 0 && (candidateTile = findLinkedEntry(actorX, actorY)) != null) {
                    // follow the corridor to see whether it leads out of reach
                    int scanX = candidateX;
                    int scanY = candidateY;
                    boolean escapeRoute = false;
                    while (!escapeRoute) {
                        escapeRoute = canMove(actor, scanX, scanY, scanX - candidateOffsetY, scanY + candidateOffsetX, true) || canMove(actor, scanX, scanY, scanX + candidateOffsetY, scanY - candidateOffsetX, true) || Math.abs(scanX - actorX) + Math.abs(scanY - actorY) >= candidateTile[15];
                        if (!canMove(actor, scanX, scanY, scanX + candidateOffsetX, scanY + candidateOffsetY, true)) break;
                        escapeRoute |= isLineBlocked(scanX, scanY, scanX + candidateOffsetX, scanY + candidateOffsetY);
                        scanX += candidateOffsetX;
                        scanY += candidateOffsetY;
                    }
                    if (!escapeRoute) continue;
                }
                // Three levels of preference: visibleOccupied holds every reachable direction,
                // passable leaves out covered cells, and valid holds the preferred ones; the
                // fallbacks below narrow the choice down in that order.
                visibleOccupiedDirections |= 1 << direction;
                if (hasBlockerAt(candidateX, candidateY, true)) continue;
                passableDirections |= 1 << direction;
                if (super.tiles[candidateX + candidateY * super.mapWidth][0] == 3 && super.tiles[candidateX + candidateY * super.mapWidth][3] != 3 && super.tiles[candidateX + candidateY * super.mapWidth][3] != 21) {
                    validDirections |= 1 << direction;
                }
                if (canMove(actor, candidateX, candidateY, candidateX + candidateOffsetX, candidateY + candidateOffsetY, true) && super.tiles[candidateX + candidateOffsetX + (candidateY + candidateOffsetY) * super.mapWidth][0] == 3 && super.tiles[candidateX + candidateOffsetX + (candidateY + candidateOffsetY) * super.mapWidth][3] != 3 && super.tiles[candidateX + candidateOffsetX + (candidateY + candidateOffsetY) * super.mapWidth][3] != 21) {
                    validDirections |= 1 << direction;
                }
                // Chasing is tried on about one tick in 10 and never in the direction straight
                // behind the actor.
                if (!chaseOnly || (direction - facingBytes & 3) == 2) continue;
                for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
                    int[] otherActor;
                    if ((otherActor = super.characters[actorIndex])[0] == -1 || otherActor == actor) continue;
                    if (candidateOffsetX != 0 && ((otherActor[2] >> 8) - (actor[2] >> 8) == 0 ? 0 : (otherActor[2] >> 8) - (actor[2] >> 8) < 0 ? -1 : 1) == (candidateOffsetX == 0 ? 0 : candidateOffsetX < 0 ? -1 : 1)) {
                        validDirections |= 1 << direction;
                    }
                    if (candidateOffsetY == 0 || ((otherActor[4] >> 8) - (actor[4] >> 8) == 0 ? 0 : (otherActor[4] >> 8) - (actor[4] >> 8) < 0 ? -1 : 1) != (candidateOffsetY == 0 ? 0 : candidateOffsetY < 0 ? -1 : 1))
                        continue;
                    validDirections |= 1 << direction;
                }
            }
            if (validDirections == 0) {
                validDirections = passableDirections;
            }
            // Covered directions are accepted only when the actor is standing on a covered cell
            // itself, because any move is then better than staying.
            if (validDirections == 0 && hasBlockerAt(actorX, actorY, false)) {
                validDirections = visibleOccupiedDirections;
            }
            // avoid turning back unless it is the only option
            if ((validDirections & ~(1 << (facingBytes + 2 & 3))) != 0) {
                validDirections &= ~(1 << (facingBytes + 2 & 3));
            }
            // Once the actor is more than half a step from the centre of its cell, it keeps its
            // heading if it can, so it does not turn in the middle of a cell.
            if ((Math.abs((actor[2] & 0xFF) - 128) > actor[19] / 2 || Math.abs((actor[4] & 0xFF) - 128) > actor[19] / 2) && (validDirections & 1 << facingBytes) != 0) {
                validDirections = 1 << facingBytes;
            }
            int validDirectionCount = 0;
            actor[26] = 0;
            for (int direction = 0; direction < 4; ++direction) {
                if ((validDirections & 1 << direction) == 0) continue;
                ++validDirectionCount;
            }
            // pick one of the valid directions at random
            int randomSkip = randomInt(validDirectionCount) + 1;
            for (int direction = 0; direction < 4 && randomSkip > 0; ++direction) {
                if ((validDirections & 1 << direction) != 0) {
                    --randomSkip;
                }
                if (randomSkip != 0) continue;
                actor[26] |= GameState.directionKeys[direction];
            }
            moveFlags |= actor[26];
        } else {
            moveFlags |= actor[26];
            actor[26] = -1;
        }
        // Placing a blast is considered only near the centre of a cell that no active blast
        // currently covers.
        if (Math.abs((actor[2] & 0xFF) - 128) > 64 || Math.abs((actor[4] & 0xFF) - 128) > 64 || super.tiles[actorX + actorY * super.mapWidth][4] != 0) {
            return moveFlags;
        }
        boolean explode = randomInt(100) == 0;
        for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
            int[] otherActor;
            // Another actor counts only when it is in the same row or column and closer than the
            // actor's reach in index 18.
            if ((otherActor = super.characters[actorIndex])[0] == -1 || otherActor == actor || otherActor[2] >> 8 != actorX && otherActor[4] >> 8 != actorY || Math.abs((otherActor[2] >> 8) - actorX) + Math.abs((otherActor[4] >> 8) - actorY) >= actor[18]) {
                continue;
            }
            explode |= randomInt(10) == 0;
        }
        int forwardX = actorX + GameState.directions[facingBytes][0];
        int forwardY = actorY + GameState.directions[facingBytes][1];
        if (isInBounds(forwardX, forwardY) && super.tiles[forwardX + forwardY * super.mapWidth][0] == 2) {
            explode |= randomInt(2) == 0;
        }
        // The actor does not place a blast while its own cell is already covered.
        if (!explode || hasBlockerAt(actorX, actorY, true)) {
            return moveFlags;
        }
        for (int direction = 0; direction < 4; ++direction) {
            int scanX = actorX;
            int scanY = actorY;
            int directionOffsetX = GameState.directions[direction][0];
            int directionOffsetY = GameState.directions[direction][1];
            while (canMove(actor, scanX, scanY, scanX + directionOffsetX, scanY + directionOffsetY, true) && !hasBlockerAt(scanX + directionOffsetX, scanY + directionOffsetY, false)) {
                scanX += directionOffsetX;
                scanY += directionOffsetY;
                // A shelter is either a side cell that is open and uncovered along the escape
                // line, or a point on the line at least the blast reach away.
                if (canMove(actor, scanX, scanY, scanX - directionOffsetY, scanY + directionOffsetX, true) && !hasBlockerAt(scanX - directionOffsetY, scanY + directionOffsetX, false) || canMove(actor, scanX, scanY, scanX + directionOffsetY, scanY - directionOffsetX, true) && !hasBlockerAt(scanX + directionOffsetY, scanY - directionOffsetX, false) || Math.abs(scanX - actorX) + Math.abs(scanY - actorY) >= actor[18]) {
                    moveFlags |= 0x100020;
                }
            }
        }
        return moveFlags;
    }

    /**
     * Takes the first free slot in units; when none is free, nothing is spawned and nothing is
     * reported.
     */
    public final void spawnUnit(int[] unit, int posX, int posY) {
        int[] freeUnit;
        int unitIndex = 0;
        while (unitIndex < super.bombs.length) {
            if ((freeUnit = super.bombs[unitIndex])[0] == -1) {
                // Kind 2 is downgraded to 0 while any targets of this type still exist.
                freeUnit[0] = unit[21] == 2 && countTargets(unit[0]) != 0 ? 0 : unit[21];
                freeUnit[15] = freeUnit[0] == 2 ? 10 : unit[18];
                freeUnit[13] = unit[0];
                // Puts the unit at the centre of its cell, so a cell at posX 3 gives 3*256+128 =
                // 896.
                freeUnit[2] = posX * 256 + 128;
                freeUnit[4] = posY * 256 + 128;
                freeUnit[3] = sampleHeight(freeUnit[2], freeUnit[4]);
                if (unit[33] > 0) {
                    freeUnit[11] = 45;
                    return;
                }
                if (unit[34] > 0) {
                    freeUnit[11] = 180;
                    return;
                }
                freeUnit[11] = 90;
                return;
            }
            ++unitIndex;
        }
    }

    public final void updateUnits() {
        // The per-cell unit counts in tile index 6 are rebuilt from nothing on every tick.
        for (int tileIndex = 0; tileIndex < super.tiles.length; ++tileIndex) {
            super.tiles[tileIndex][6] = 0;
        }
        for (int unitIndex = 0; unitIndex < super.bombs.length; ++unitIndex) {
            int[] unit;
            if ((unit = super.bombs[unitIndex])[0] == -1) continue;
            if ((unit[1] & 1) == 0) {
                unit[10] = 0;
                continue;
            }
            unit[10]++;
            unit[1] &= ~0x200;
            if (unit[9] != 20 && unit[9] != 21) {
                if (unit[9] == 10) {
                    // airborne: move with wrap-around and fall until the ground is reached
                    unit[2] = (unit[2] + unit[5] + super.mapWidth * 256) % (super.mapWidth * 256);
                    unit[3] += unit[6];
                    unit[4] = (unit[4] + unit[7] + super.mapHeight * 256) % (super.mapHeight * 256);
                    int ground = sampleHeight(unit[2], unit[4]);
                    if (unit[3] > ground) {
                        unit[6] -= 32;
                    } else {
                        int cellX = unit[2] >> 8;
                        int cellY = unit[4] >> 8;
                        unit[2] = cellX * 256 + 128;
                        unit[4] = cellY * 256 + 128;
                        unit[3] = sampleHeight(unit[2], unit[4]);
                        int type = unit[0];
                        // free the slot for now so the lookup below does not find this unit itself
                        unit[0] = -1;
                        // A unit that has been airborne for 900 ticks or more is removed instead
                        // of landing.
                        if (unit[10] >= 900) {
                            spawnEffect(unit[2], unit[3] + 128, unit[4], 0, 16, 0, 8);
                            resetActor(unit);
                            continue;
                        }
                        // Kind 4 can only land once it has spent at least 300 ticks in the air.
                        if (isWalkable(cellX, cellY, false, false) && findLinkedEntry(cellX, cellY) == null && (type != 4 || unit[10] >= 300)) {
                            unit[5] = 0;
                            unit[7] = 0;
                            unit[6] = 0;
                            unit[9] = 0;
                            unit[10] = 0;
                        } else {
                            // cannot land here, bounce on
                            if (type == 4) {
                                int direction = randomInt(4);
                                unit[5] = GameState.directions[direction][0] * 32;
                                unit[7] = GameState.directions[direction][1] * 32;
                            } else {
                                unit[5] = (unit[5] == 0 ? 0 : unit[5] < 0 ? -1 : 1) * 32;
                                unit[7] = (unit[7] == 0 ? 0 : unit[7] < 0 ? -1 : 1) * 32;
                            }
                            unit[6] = 128;
                        }
                        // The type is restored on every path except expiry, so the slot is in use
                        // again.
                        unit[0] = type;
                    }
                }
            } else {
                // sliding: check the next cell whenever a cell centre is reached
                if ((unit[2] & 0xFF) == 128 && (unit[4] & 0xFF) == 128) {
                    int nextX = (unit[2] >> 8) + (unit[5] == 0 ? 0 : unit[5] < 0 ? -1 : 1);
                    int nextY = (unit[4] >> 8) + (unit[7] == 0 ? 0 : unit[7] < 0 ? -1 : 1);
                    boolean blocked = !isWalkable(nextX, nextY, false, false);
                    if (!blocked) {
                        // A step up of more than half a cell in height counts as a wall.
                        blocked = super.tiles[nextX + nextY * super.mapWidth][1]
                                - super.tiles[(unit[2] >> 8) + (unit[4] >> 8) * super.mapWidth][1] > 128;
                    }
                    for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
                        int[] other = super.characters[actorIndex];
                        blocked |= other[0] != -1 && other[2] >> 8 == nextX && other[4] >> 8 == nextY;
                    }
                    for (int projectileIndex = 0; projectileIndex < super.enemies.length; ++projectileIndex) {
                        int[] other = super.enemies[projectileIndex];
                        blocked |= other[0] != -1 && other[2] >> 8 == nextX && other[4] >> 8 == nextY;
                    }
                    int[] linked;
                    if ((linked = findLinkedEntry(nextX, nextY)) != null) {
                        blocked = true;
                    }
                    if (blocked) {
                        // State 21 units are removed when they hit something; other units stop, or
                        // bounce back for kind 4.
                        if (unit[9] == 21) {
                            removeActor(unit);
                            continue;
                        }
                        if (unit[0] == 4) {
                            if (linked != null && linked[9] == 0 && linked[0] == 4) {
                                // pass the motion on to the resting unit ahead
                                linked[5] = unit[5];
                                linked[7] = unit[7];
                                linked[9] = 20;
                                unit[5] = 0;
                                unit[7] = 0;
                                unit[9] = 0;
                                unit[3] = sampleHeight(unit[2], unit[4]);
                            } else {
                                unit[5] = -unit[5];
                                unit[7] = -unit[7];
                            }
                        } else {
                            unit[5] = 0;
                            unit[7] = 0;
                            unit[9] = 0;
                            unit[3] = sampleHeight(unit[2], unit[4]);
                        }
                        unit[6] = 0;
                    }
                }
                unit[2] = (unit[2] + unit[5] + super.mapWidth * 256) % (super.mapWidth * 256);
                unit[3] += unit[6];
                unit[4] = (unit[4] + unit[7] + super.mapHeight * 256) % (super.mapHeight * 256);
                int ground = sampleHeight(unit[2], unit[4]);
                // Within 64 of the ground the unit snaps onto it instead of falling further.
                if (unit[3] > ground + 64) {
                    unit[6] -= 16;
                } else {
                    unit[3] = ground;
                    unit[6] = 0;
                }
            }
            // The lifetime limit does not apply to airborne units, to kind 1, or to units whose
            // bit 8 is set.
            if (unit[10] >= unit[11] && unit[9] != 10 && unit[0] != 1 && (unit[1] & 8) == 0) {
                removeActor(unit);
            } else {
                super.tiles[(unit[2] >> 8) + (unit[4] >> 8) * super.mapWidth][6]++;
            }
        }
    }

    public final void updateObjects() {
        // Blast intensity per cell in tile index 4 is rebuilt from nothing on every tick.
        for (int tileIndex = 0; tileIndex < super.mapWidth * super.mapHeight; ++tileIndex) {
            super.tiles[tileIndex][4] = 0;
        }
        for (int objectIndex = 0; objectIndex < super.blasts.length; ++objectIndex) {
            int[] object;
            if ((object = super.blasts[objectIndex])[0] == -1) continue;
            // A blast lasts 30 ticks; its rays grow one cell per tick up to the reach in index 15.
            if (++object[10] < 30) {
                int rayLength = Math.min(object[10], object[15]);
                // Damage stops at tick 15 once the ray has stopped growing.
                boolean damaging = !(object[10] >= 15 && object[10] > object[15]);
                for (int direction = 0; direction < 4; ++direction) {
                    int cellX = object[2] >> 8;
                    int cellY = object[4] >> 8;
                    int traveled = 0;
                    while (traveled < rayLength && isWalkable(cellX, cellY, true, true)) {
                        int intensity;
                        int[] tile = super.tiles[cellX + cellY * super.mapWidth];
                        if (tile[4] < 15 && (intensity = 30 - object[10] + (traveled - rayLength)) >= 15 && randomInt(10) == 0) {
                            spawnEffect(cellX * 256 + randomInt(256), tile[1] + randomInt(256), cellY * 256 + randomInt(256), randomInt(64) - 32, randomInt(64) + 128, randomInt(64) - 32, 1);
                        }
                        // Intensity fades with age and toward the tip of the ray; 15 or more
                        // counts as deadly elsewhere.
                        intensity = 30 - object[10] + (traveled - rayLength);
                        if (tile[0] == 2 || tile[0] == 3) {
                            if (damaging) {
                                if (tile[0] == 2 && tile[5] == 0) {
                                    tile[5] = 1;
                                }
                                if (tile[0] == 3 && tile[5] == 0) {
                                    spawnEffect(cellX * 256 + 128, tile[1] + 128, cellY * 256 + 128, 0, 16, 0, 8);
                                    super.stageFlags |= 1;
                                    tile[5] = 1;
                                }
                            }
                            // Only blasts of kind 3 go on past a tile of kind 2 or 3.
                            if (object[0] != 3) break;
                        }
                        if (intensity > tile[4]) {
                            tile[4] = intensity;
                        }
                        int nextX = cellX + GameState.directions[direction][0];
                        int nextY = cellY + GameState.directions[direction][1];
                        if (isLineBlocked(cellX, cellY, nextX, nextY)) {
                            break;
                        }
                        cellX = nextX;
                        cellY = nextY;
                        ++traveled;
                    }
                }
                continue;
            }
            resetActor(object);
        }
        for (int actorIndex = 0; actorIndex < super.bombs.length; ++actorIndex) {
            int[] actor;
            int[] tile;
            // Units within 256 above the ground of a deadly cell are removed; higher ones survive.
            if ((actor = super.bombs[actorIndex])[0] == -1 || (tile = super.tiles[(actor[2] >> 8) + (actor[4] >> 8) * super.mapWidth])[4] < 15 || actor[3] >= tile[1] + 256) {
                continue;
            }
            removeActor(actor);
        }
        for (int actorIndex = 0; actorIndex < super.characters.length; ++actorIndex) {
            int[] actor;
            int[] tile;
            if ((actor = super.characters[actorIndex])[0] == -1 || (tile = super.tiles[(actor[2] >> 8) + (actor[4] >> 8) * super.mapWidth])[4] < 15) {
                continue;
            }
            tryBeginAttack(actor);
        }
        for (int projectileIndex = 0; projectileIndex < super.enemies.length; ++projectileIndex) {
            int[] projectile;
            if ((projectile = super.enemies[projectileIndex])[0] == -1) continue;
            int projectileX = projectile[2] >> 8;
            int projectileY = projectile[4] >> 8;
            int[] tile = super.tiles[projectileX + projectileY * super.mapWidth];
            if (tile[4] < 15 || projectile[3] >= tile[1] + 256) continue;
            // find the blast whose ray reaches this projectile
            for (int objectIndex = 0; objectIndex < super.blasts.length; ++objectIndex) {
                int[] object;
                if ((object = super.blasts[objectIndex])[0] == -1) continue;
                int objectX = object[2] >> 8;
                int objectY = object[4] >> 8;
                if (objectX != projectileX && objectY != projectileY) continue;
                int rayLength = Math.min(object[10], object[15]);
                int distance = Math.abs(objectX - projectileX) + Math.abs(objectY - projectileY);
                // A projectile is skipped only when it is beyond the ray and the intensity term is
                // below 30.
                if (distance >= rayLength && 30 - object[10] + (distance - rayLength) < 30) continue;
                applyHit(projectile, object);
                break;
            }
        }
    }

    public final void performAction(int action) throws Exception {
        try {
            // Actions below 20 first load their own resource 90 + action; actions 20 and 21 also
            // run one of those lower actions first.
            if (action < 20) {
                loadActorResources(90 + action);
            }
            switch (action) {
                case 20:
                    performAction(0);
                    loadModelSlot(0);
                    loadModelSlot(8);
                    loadActorResources(61);
                    break;
                case 21:
                    performAction(18);
                    loadModelSlot(1);
                    break;
                case 22:
                    loadModelSlot(2);
                    loadModelSlot(4);
                    loadModelSlot(3);
                    loadActorResources(65);
                    loadActorResources(66);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // loading failures are ignored
        }
    }

}
