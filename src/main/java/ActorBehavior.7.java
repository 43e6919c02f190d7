import com.mascotcapsule.micro3d.v3.Util3D;

/**
 * Per-frame update of a stage actor: wandering movement over the tile grid, an optional
 * flood-fill path search toward the player, the per-kind attack state machines, and the
 * death sequence that ends with the actor being released.
 */
public class ActorBehavior extends GameState {
    public static boolean enabled = true;
    private static String storedText;
    private static byte[] storedData;

    /**
     * Runs one frame for one actor array. Slot 0 holds the kind (-1 means free), slot 1 the flag
     * bits, slots 2 to 4 the position in 1/256-tile units, slots 5 to 7 a per-frame velocity, slot
     * 8 the heading (0 to 4095 is a full turn), slot 9 the state, slot 10 the frame count within
     * the state and slot 11 the state's length.
     */
    public final void updateBehavior(int[] actor) {
        // A free slot is skipped before anything reads its other fields.
        if (actor[0] == -1) {
            return;
        }
        // Slot 12 counts down to zero and stays there, so it never goes negative.
        if (actor[12] > 0) {
            actor[12]--;
        }
        // A damaging actor hurts the player on contact.
        if (actor[9] != 2 && (actor[1] & 0x10) != 0 && actor[2] > super.player[2] - 128 && actor[2] < super.player[2] + 128
                && actor[3] > super.player[3] - 128 && actor[3] < super.player[3] + 128 && actor[4] > super.player[4] - 128
                && actor[4] < super.player[4] + 128) {
            tryBeginAttack(super.player);
        }
        // The contact check above runs even while paused. Only a dying actor (state 2) keeps
        // updating during a pause, so its death sequence still finishes.
        if (super.pauseTimer > 0 && actor[9] != 2) {
            return;
        }
        // The state timer advances before any state logic runs, so the first frame of a new state
        // sees 1, not 0.
        actor[10]++;
        boolean canPass = (actor[1] & 4) != 0;

        // --- Wandering: pick a heading at tile centres and walk one step along it ---
        if ((actor[9] == 0 || actor[9] == 1) && (actor[1] & 0x100) != 0) {
            int heading = actor[8];
            // A new heading is picked only when the actor is exactly on a tile centre (low byte
            // 128 on both axes). Between centres it keeps walking along its current heading.
            if ((actor[2] & 0xff) == 128 && (actor[4] & 0xff) == 128) {
                // With flag 0x80 set, the actor turns only on tiles where both coordinates have
                // bit 8 clear. Otherwise it turns at random half the time. If the new heading
                // would be a U-turn (a difference of 2048), it is thrown away and the old heading
                // is kept.
                if (((actor[1] & 0x80) != 0 ? (actor[2] & 0x100) == 0 && (actor[4] & 0x100) == 0 : randomInt(2) == 0)
                        && ((heading = randomInt(4) * 1024) - actor[8] & 0xfff) == 2048) {
                    heading = actor[8];
                }
                // Path search: flood-fill distances from the player's tile and step toward
                // the neighbour closest to the player.
                if ((super.stageFlags & 8) != 0) {
                    // The flood fill runs only if at least one neighbouring tile can be entered.
                    // An actor that is boxed in would otherwise fill the whole grid for nothing.
                    boolean hasExit = false;
                    for (int dir = 0; dir < 4; dir++) {
                        int nextX = (actor[2] >> 8) + GameState.directions[dir][0];
                        int nextZ = (actor[4] >> 8) + GameState.directions[dir][1];
                        if (isWalkable(nextX, nextZ, canPass, false) && !isLineBlocked(actor[2] >> 8, actor[4] >> 8, nextX, nextZ)) {
                            hasExit = true;
                        }
                    }
                    if (hasExit) {
                        // Zero means unreached. The player's tile is seeded with width+height,
                        // which is at least as long as any path, so each reachable tile ends up
                        // with a positive value that gets smaller with distance.
                        int[] distance = new int[super.mapWidth * super.mapHeight];
                        distance[(super.player[2] >> 8) + (super.player[4] >> 8) * super.mapWidth] = super.mapWidth
                                + super.mapHeight;
                        // Each pass spreads level to level-1 into unreached tiles only. The first
                        // value a tile gets is therefore its shortest step count. Example: on a
                        // 10x8 grid the player's tile is 18, its open neighbours are 17, and so on
                        // down to 1. Each pass scans the full grid, so the cost is about
                        // (w+h)·w·h.
                        for (int level = super.mapWidth + super.mapHeight; level > 1; level--) {
                            for (int row = 0; row < super.mapHeight; row++) {
                                for (int col = 0; col < super.mapWidth; col++) {
                                    if (distance[col + row * super.mapWidth] == level) {
                                        for (int dir = 0; dir < 4; dir++) {
                                            int nextX = col + GameState.directions[dir][0];
                                            int nextZ = row + GameState.directions[dir][1];
                                            if (isWalkable(nextX, nextZ, canPass, false) && !isLineBlocked(col, row, nextX, nextZ)
                                                    && distance[nextX + nextZ * super.mapWidth] == 0) {
                                                distance[nextX + nextZ * super.mapWidth] = level - 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Moving toward the neighbour with the largest value means moving toward
                        // the player. Among equal values the first direction in order wins. If no
                        // neighbour was reached, the heading chosen earlier stays.
                        int bestDistance = 0;
                        for (int dir = 0; dir < 4; dir++) {
                            int nextX = (actor[2] >> 8) + GameState.directions[dir][0];
                            int nextZ = (actor[4] >> 8) + GameState.directions[dir][1];
                            if (isInBounds(nextX, nextZ) && distance[nextX + nextZ * super.mapWidth] > bestDistance) {
                                heading = dir * 1024;
                                bestDistance = distance[nextX + nextZ * super.mapWidth];
                            }
                        }
                    }
                }
            }
            // There are at most two tries. If the first heading is blocked, a new one is picked
            // and tested once. If that is blocked too, the actor stays put this frame.
            for (int tryDir = 0; tryDir < 2; tryDir++) {
                // This maps a heading of 0, 1024, 2048 or 3072 to a direction index from 0 to 3.
                // The heading must be a multiple of 1024 here.
                int dirIndex = heading * 4 >> 12;
                int stepX = GameState.directions[dirIndex][0];
                int stepZ = GameState.directions[dirIndex][1];
                // Probing 129 units ahead rounds into the next tile as the actor leaves a centre
                // (128+129 = 257, which lands in tile +1).
                int aheadX = actor[2] + stepX * 129 >> 8;
                int aheadZ = actor[4] + stepZ * 129 >> 8;
                if (!isWalkable(aheadX, aheadZ, canPass, false) || isLineBlocked(actor[2] >> 8, actor[4] >> 8, aheadX, aheadZ)) {
                    // Blocked: turn to another direction and try once more.
                    if ((actor[2] & 0xff) != 128) {
                        heading = randomInt(2) * 2048 + 1024;
                    } else if ((actor[4] & 0xff) != 128) {
                        heading = randomInt(2) * 2048;
                    } else {
                        heading = heading + (randomInt(3) + 1) * 1024 & 0xfff;
                    }
                } else {
                    // The speed must divide the 256-unit tile width so the actor lands exactly on
                    // tile centres. All of the values 4, 8, 16 and 32 do this.
                    int speed = 8;
                    switch (actor[0]) {
                        case 13:
                            speed = 4;
                            break;
                        case 16:
                            speed = 16;
                            break;
                        case 17:
                            speed = 32;
                            break;
                        case 18:
                            speed = 32;
                            break;
                        case 20:
                            speed = 16;
                            break;
                        case 21:
                            speed = 8 * ((actor[1] & 0x1000) != 0 ? 4 : 2);
                            break;
                        default:
                            break;
                    }
                    // The heading is saved only once a step succeeds, so a blocked try does not
                    // change slot 8.
                    actor[8] = heading;
                    actor[2] += stepX * speed;
                    actor[4] += stepZ * speed;
                    break;
                }
            }
            actor[9] = 1;
        }

        // centered: exactly on a tile centre; centeredEven: also on an even tile column and row.
        boolean centered = (actor[2] & 0xff) == 128 && (actor[4] & 0xff) == 128;
        boolean centeredEven = centered && (actor[2] >> 8 & 1) == 0 && (actor[4] >> 8 & 1) == 0;
        switch (actor[0]) {
            case 2:
            case 14:
                // This is a melee strike. At frame 15 it hits the single tile in front of the
                // actor: the player (if within 256 in height) and any linked entry there.
                if (actor[9] == 1 && centered && randomInt(5) == 0) {
                    actor[9] = 3;
                    actor[10] = 0;
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        // Shifting sin and cos right by 12 turns a cardinal heading into a -1, 0
                        // or +1 tile step. This only holds for multiples of 1024.
                        int targetX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12);
                        int targetZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12);
                        spawnEffect(targetX * 256 + 128, actor[3] + 128, targetZ * 256 + 128, 0, 0, 0, 8);
                        requestStageWithArray(25, actor);
                        if (super.player[2] >> 8 == targetX && super.player[4] >> 8 == targetZ
                                && Math.abs(super.player[3] - actor[3]) < 256) {
                            tryBeginAttack(super.player);
                        }
                        int[] hit;
                        if ((hit = findLinkedEntry(targetX, targetZ)) != null) {
                            removeActor(hit);
                        }
                    }
                    if (actor[10] == 60) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 4:
            case 7:
            case 13:
                // The actor scans up to 5 tiles (3 for kind 13) in each cardinal direction,
                // looking for a linked entry. Scanning stops at the first wall or unwalkable tile.
                // The last direction that qualifies sets the heading.
                if (actor[9] == 1 && centered) {
                    for (int angle = 0; angle < 4096; angle += 1024) {
                        int tileX = actor[2] >> 8;
                        int tileZ = actor[4] >> 8;
                        int stepX = -Util3D.sin(angle) >> 12;
                        int stepZ = -Util3D.cos(angle) >> 12;
                        int steps = 0;
                        while (steps < (actor[0] == 13 ? 3 : 5)) {
                            tileX += stepX;
                            tileZ += stepZ;
                            if (!isWalkable(tileX, tileZ, canPass, true) || isLineBlocked(tileX - stepX, tileZ - stepZ, tileX, tileZ)) {
                                break;
                            }
                            int[] target;
                            if ((target = findLinkedEntry(tileX, tileZ)) == null) {
                                steps++;
                                continue;
                            }
                            if (actor[0] == 4) {
                                // Kind 4 skips a target that has flag 8, and skips all targets
                                // once countTargets equals player[17]. It also skips a target that
                                // has a wall on one side.
                                if ((target[1] & 8) != 0 || countTargets(super.player[0]) == super.player[17]) {
                                    break;
                                }
                                boolean walled = false;
                                for (int dir = 0; dir < 4; dir++) {
                                    int nextX = tileX + GameState.directions[dir][0];
                                    int nextZ = tileZ + GameState.directions[dir][1];
                                    if (isWalkable(nextX, nextZ, true, true) && isLineBlocked(tileX, tileZ, nextX, nextZ)) {
                                        walled = true;
                                    }
                                }
                                if (walled) {
                                    break;
                                }
                            }
                            // When the target count has reached player[17], kind 13 only acts if
                            // it is the only actor of its kind. Two or more entries with this kind
                            // stop it.
                            if (actor[0] == 13 && countTargets(super.player[0]) == super.player[17]) {
                                int count = 0;
                                for (int k = 0; k < super.enemies.length; k++) {
                                    if (super.enemies[k][0] == actor[0]) {
                                        count++;
                                    }
                                }
                                if (count >= 2) {
                                    break;
                                }
                            }
                            actor[8] = angle;
                            actor[9] = 3;
                            actor[10] = 0;
                            // The charge length is set so the actor travels exactly the scanned
                            // distance. Example: 3 tiles at speed 32 takes 3·8 = 24 frames, which
                            // is 768 units. Kind 13 uses speed 16 and 16 frames per tile.
                            actor[11] = steps * (actor[0] == 13 ? 16 : 8);
                            break;
                        }
                    }
                }
                if (actor[9] == 3) {
                    if (actor[10] < actor[11]) {
                        int speed = actor[0] == 13 ? 16 : 32;
                        actor[2] += -Util3D.sin(actor[8]) * speed >> 12;
                        actor[4] += -Util3D.cos(actor[8]) * speed >> 12;
                        actor[1] |= 0x800;
                    }
                    // When the charge ends, the actor grabs the first grounded actor (flag 1,
                    // within 128 of the ground) in the tile ahead. It clears that actor's flags 1
                    // and 2 and stores its index in slot 16. -1 means none was grabbed.
                    if (actor[10] == actor[11]) {
                        actor[1] &= ~0x800;
                        actor[16] = -1;
                        int frontX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12);
                        int frontZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12);
                        for (int k = 0; k < super.bombs.length; k++) {
                            int[] other;
                            if ((other = super.bombs[k])[0] != -1 && (other[1] & 1) != 0 && other[2] >> 8 == frontX
                                    && other[4] >> 8 == frontZ && Math.abs(other[3] - sampleHeight(other[2], other[4])) <= 128) {
                                other[1] &= ~3;
                                actor[16] = k;
                                break;
                            }
                        }
                    }
                    // The grabbed actor is acted on 15 frames later. It is checked again in case
                    // it was freed in the meantime. Slot 16 is reset either way.
                    if (actor[10] == actor[11] + 15 && actor[16] != -1) {
                        int[] other;
                        if ((other = super.bombs[actor[16]])[0] != -1) {
                            switch (actor[0]) {
                                case 4:
                                    spawnEffect(other[2], other[3] + 128, other[4], 0, 0, 0, 9);
                                    other[1] |= 0xb;
                                    requestStageWithArray(41, actor);
                                    break;
                                case 7:
                                    resetActor(other);
                                    requestStageWithArray(41, actor);
                                    break;
                                case 13:
                                    other[2] = actor[2];
                                    other[3] = actor[3];
                                    other[4] = actor[4];
                                    // Kind 13 throws the grabbed actor forward at 64 units per
                                    // frame with an upward speed of 256, and puts it in state 10.
                                    // That state skips ground snapping, so it travels through the
                                    // air.
                                    other[5] = -Util3D.sin(actor[8]) * 64 >> 12;
                                    other[7] = -Util3D.cos(actor[8]) * 64 >> 12;
                                    other[6] = 256;
                                    other[9] = 10;
                                    other[1] |= 3;
                                    requestStageWithArray(23, actor);
                                    break;
                                default:
                                    break;
                            }
                        }
                        actor[16] = -1;
                    }
                    if (actor[10] == actor[11] + 60) {
                        actor[9] = 0;
                        actor[10] = 0;
                    }
                }
                break;
            case 5:
                if (actor[9] == 1 && centered && randomInt(5) == 0) {
                    actor[9] = 3;
                    actor[10] = 0;
                    actor[11] = 90;
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        requestStageWithArray(29, actor);
                    }
                    if (actor[10] >= 15 && actor[10] < 75) {
                        // The flame front moves from 128 to about 1152 units over frames 15 to 74
                        // (1024 units spread across 60 frames). That is roughly four tiles.
                        int reach = (actor[10] - 15) * 1024 / 60 + 128;
                        int dirX = -Util3D.sin(actor[8]) >> 12;
                        int dirZ = -Util3D.cos(actor[8]) >> 12;
                        int pointX = actor[2] + reach * dirX;
                        int pointZ = actor[4] + reach * dirZ;
                        int ground = sampleHeight(pointX, pointZ);
                        // Sparks alternate between the left and right side of the line on odd and
                        // even frames, 64 units to each side.
                        int side = ((actor[10] & 1) * 2 - 1) * 64;
                        spawnEffect(pointX - side * dirZ, ground, pointZ + side * dirX, randomInt(64) - 32, randomInt(128) + 128,
                                randomInt(64) - 32, 1);
                        spawnEffect(pointX - side * dirZ, ground, pointZ + side * dirX, 0, 64, 0, 11);
                        int tileX = pointX >> 8;
                        int tileZ = pointZ >> 8;
                        if (super.player[2] >> 8 == tileX && super.player[4] >> 8 == tileZ
                                && Math.abs(super.player[3] - ground) < 256) {
                            tryBeginAttack(super.player);
                        }
                        int[] hit;
                        if ((hit = findLinkedEntry(tileX, tileZ)) != null && Math.abs(hit[3] - ground) < 256) {
                            removeActor(hit);
                        }
                    }
                    if (actor[10] == actor[11]) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 8:
                if (actor[9] == 1 && centered) {
                    if (randomInt(10) == 0) {
                        actor[9] = 3;
                        actor[10] = 0;
                    }
                    for (int dir = 0; dir < 4; dir++) {
                        int nextX = (actor[2] >> 8) + GameState.directions[dir][0];
                        int nextZ = (actor[4] >> 8) + GameState.directions[dir][1];
                        // The actor turns toward a linked entry that sits two tiles away behind a
                        // blocked tile. This overrides the random start above.
                        if (!isWalkable(nextX, nextZ, false, true)
                                && findLinkedEntry(nextX + GameState.directions[dir][0], nextZ + GameState.directions[dir][1]) != null) {
                            actor[8] = dir * 1024;
                            actor[9] = 3;
                            actor[10] = 0;
                        }
                    }
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        requestStageWithArray(37, actor);
                    }
                    if (actor[10] >= 15 && actor[10] < 45 && actor[10] % 1 == 0) {
                        int dirX = -Util3D.sin(actor[8]) >> 12;
                        int dirZ = -Util3D.cos(actor[8]) >> 12;
                        spawnEffect(actor[2] + dirX * 64, actor[3] + 64, actor[4] + dirZ * 64, randomInt(16) - 8 + dirX * 64,
                                randomInt(16) - 64, randomInt(16) - 8 + dirZ * 64, 6);
                    }
                    // From frames 22 to 44 the breath hits the first and second tiles in front of
                    // the actor.
                    if (actor[10] >= 22 && actor[10] < 45) {
                        for (int reach = 1; reach < 3; reach++) {
                            int tileX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12) * reach;
                            int tileZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12) * reach;
                            if (super.player[2] >> 8 == tileX && super.player[4] >> 8 == tileZ
                                    && Math.abs(super.player[3] - actor[3]) < 256) {
                                tryBeginAttack(super.player);
                            }
                            int[] hit;
                            if ((hit = findLinkedEntry(tileX, tileZ)) != null && Math.abs(hit[3] - actor[3]) < 256) {
                                removeActor(hit);
                            }
                        }
                    }
                    if (actor[10] == 60) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 9:
            case 10:
                if (actor[9] == 1 && centered) {
                    for (int angle = 0; angle < 4096; angle += 1024) {
                        int tileX = actor[2] >> 8;
                        int tileZ = actor[4] >> 8;
                        int stepX = -Util3D.sin(angle) >> 12;
                        int stepZ = -Util3D.cos(angle) >> 12;
                        int steps = 0;
                        // Kind 9 charges along walkable, unwalled tiles. Kind 10 uses the other
                        // walkability mode and fires the state 11 shot instead. Either one acts
                        // only when the player is within 6 tiles in a straight line.
                        while (steps < 6) {
                            tileX += stepX;
                            tileZ += stepZ;
                            if (actor[0] == 9
                                    ? !isWalkable(tileX, tileZ, canPass, false) || isLineBlocked(tileX - stepX, tileZ - stepZ, tileX, tileZ)
                                    : !isWalkable(tileX, tileZ, canPass, true)) {
                                break;
                            }
                            if (super.player[2] >> 8 != tileX || super.player[4] >> 8 != tileZ) {
                                steps++;
                                continue;
                            }
                            actor[8] = angle;
                            if (actor[0] == 9) {
                                actor[9] = 3;
                                // The charge runs one tile past the player. (steps+1)·8 frames at
                                // 32 units per frame covers that many whole tiles.
                                actor[11] = (steps + 1) * 8;
                            } else {
                                actor[9] = 11;
                            }
                            actor[10] = 0;
                            break;
                        }
                    }
                }
                if (actor[9] == 3) {
                    if (actor[10] == 15) {
                        requestStageWithArray(35, actor);
                    }
                    if (actor[10] >= 15 && actor[10] < actor[11] + 15) {
                        actor[2] += -Util3D.sin(actor[8]) * 32 >> 12;
                        actor[4] += -Util3D.cos(actor[8]) * 32 >> 12;
                        actor[1] |= 0x800;
                        if (findLinkedEntry(actor[2] + (-Util3D.sin(actor[8]) * 128 >> 12) >> 8,
                                actor[4] + (-Util3D.cos(actor[8]) * 128 >> 12) >> 8) != null) {
                            // If a linked entry is ahead, the timer jumps to the end of the
                            // charge, which stops it early.
                            actor[10] = actor[11] + 15;
                        }
                    }
                    if (actor[10] == actor[11] + 15) {
                        actor[1] &= ~0x800;
                    }
                    if (actor[10] == actor[11] + 30) {
                        actor[9] = 0;
                        actor[10] = 0;
                    }
                }
                break;
            case 11:
                if (actor[9] == 1 && centered && randomInt(5) == 0) {
                    actor[9] = 11;
                    actor[10] = 0;
                }
                break;
            case 15:
                if (actor[9] == 1 && centered && randomInt(4) == 0) {
                    int angle = randomInt(4) * 1024;
                    // The actor only starts a jump when the tile four tiles away can be entered.
                    // The landing height is read at frame 15.
                    if (isWalkable((actor[2] >> 8) + (-Util3D.sin(angle) >> 12) * 4, (actor[4] >> 8) + (-Util3D.cos(angle) >> 12) * 4,
                            false, false)) {
                        actor[8] = angle;
                        actor[9] = 10;
                        actor[10] = 0;
                    }
                }
                if (actor[9] == 10) {
                    if (actor[10] == 15) {
                        int landX = (actor[2] >> 8) + (-Util3D.sin(actor[8]) >> 12) * 4;
                        int landZ = (actor[4] >> 8) + (-Util3D.cos(actor[8]) >> 12) * 4;
                        // The flight lasts 33 frames (15 to 47). The horizontal speed covers the
                        // distance in 32 frames. The upward speed starts at 64 plus height
                        // difference/32, and gravity takes off 4 per frame. Over 32 frames the 64
                        // cancels the gravity loss (64·32 − 4·(32·31/2) ≈ 64), and the height term
                        // adds the difference.
                        actor[5] = (landX - (actor[2] >> 8)) * 256 / 32;
                        actor[6] = 64 + (super.tiles[landX + landZ * super.mapWidth][1] - actor[3]) / 32;
                        actor[7] = (landZ - (actor[4] >> 8)) * 256 / 32;
                        requestStageWithArray(22, actor);
                    }
                    if (actor[10] >= 15 && actor[10] <= 47) {
                        actor[2] += actor[5];
                        actor[3] += actor[6];
                        actor[4] += actor[7];
                        actor[6] -= 4;
                    }
                    if (actor[10] == 90) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 16:
            case 17:
                if (actor[9] == 1) {
                    actor[1] |= 0x800;
                } else {
                    actor[1] &= ~0x800;
                }
                if (actor[9] == 1 && centered) {
                    // Flag 1 toggles every cycle. With it set, the cycle starts less often (1 in
                    // 20) and goes to state 3, which flips it back at frame 45. Otherwise it goes
                    // to state 4, which flips it at frame 15. Flag 0x10 (contact damage) flips at
                    // frame 30 in both cases.
                    if (randomInt((actor[1] & 1) != 0 ? 20 : 5) == 0) {
                        actor[9] = (actor[1] & 1) != 0 ? 3 : 4;
                        actor[10] = 0;
                    } else if (actor[0] == 17 && (actor[1] & 1) != 0 && randomInt(5) == 0) {
                        actor[9] = 11;
                        actor[10] = 0;
                    }
                }
                if (actor[9] != 3 && actor[9] != 4) {
                    break;
                }
                if (actor[10] == 15) {
                    requestStageWithArray(42, actor);
                }
                if (actor[10] == (actor[9] == 3 ? 45 : 15)) {
                    actor[1] ^= 1;
                }
                if (actor[10] == 30) {
                    actor[1] ^= 0x10;
                }
                if (actor[10] == 60) {
                    actor[9] = 1;
                    actor[10] = 0;
                }
                break;
            case 18:
                if (actor[9] == 1 && centered) {
                    int tileX = actor[2] >> 8;
                    int tileZ = actor[4] >> 8;
                    int frontX = tileX + (-Util3D.sin(actor[8]) >> 12);
                    int frontZ = tileZ + (-Util3D.cos(actor[8]) >> 12);
                    int[] pushed = findLinkedEntry(frontX, frontZ);
                    // A linked entry in state 0 in front of the actor is pushed one tile along,
                    // then moves at 64 units per frame in state 20.
                    if (!isLineBlocked(tileX, tileZ, frontX, frontZ) && pushed != null && pushed[9] == 0) {
                        pushed[2] = frontX * 256 + 128;
                        pushed[4] = frontZ * 256 + 128;
                        pushed[5] = (frontX - tileX) * 64;
                        pushed[7] = (frontZ - tileZ) * 64;
                        pushed[9] = 20;
                    }
                }
                // In state 10 the actor follows a thrown arc and does not snap to the ground. It
                // lands when the timer reaches slot 11.
                if (actor[9] == 10) {
                    actor[2] += actor[5];
                    actor[3] += actor[6];
                    actor[4] += actor[7];
                    actor[6] -= 4;
                    if (actor[10] == actor[11]) {
                        actor[9] = 1;
                        actor[10] = 0;
                    }
                }
                break;
            case 20:
                // These choices are checked in order, and a later one overwrites an earlier one.
                // Jumping over a wall two tiles ahead has the final say. The timer resets only
                // when a new state was chosen.
                if (actor[9] == 1 && centeredEven) {
                    int tileX = actor[2] >> 8;
                    int tileZ = actor[4] >> 8;
                    if (randomInt(5) == 0) {
                        actor[9] = 3;
                        actor[11] = 120;
                    }
                    if (randomInt(5) == 0) {
                        int activeCount = 0;
                        for (int k = 0; k < super.enemies.length; k++) {
                            if (super.enemies[k][0] != -1) {
                                activeCount++;
                            }
                        }
                        // Summoning only happens while fewer than 7 entries are active.
                        if (activeCount < 7) {
                            actor[8] = 2048;
                            actor[9] = 40;
                            actor[11] = 120;
                        }
                    }
                    // A linked entry two tiles toward +Z triggers state 41. At frame 30 that entry
                    // is destroyed.
                    if (findLinkedEntry(tileX, tileZ + 2) != null) {
                        actor[8] = 2048;
                        actor[9] = 41;
                        actor[11] = 90;
                    }
                    int jumpX = tileX + (-Util3D.sin(actor[8]) >> 12) * 2;
                    int jumpZ = tileZ + (-Util3D.cos(actor[8]) >> 12) * 2;
                    if (isInBounds(jumpX, jumpZ) && isLineBlocked(tileX, tileZ, jumpX, jumpZ)) {
                        actor[9] = 10;
                        actor[11] = 64;
                        actor[5] = (jumpX - tileX) * 256 / 32;
                        actor[7] = (jumpZ - tileZ) * 256 / 32;
                        actor[6] = 64 + (super.tiles[jumpX + jumpZ * super.mapWidth][1] - actor[3]) / 32;
                    }
                    if (actor[9] != 1) {
                        actor[10] = 0;
                    }
                }
                if (actor[9] == 10) {
                    if (actor[10] == 10) {
                        requestStageWithArray(23, actor);
                    }
                    if (actor[10] == 42) {
                        clearStageIfMatch(7);
                        spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 14);
                    }
                    // The horizontal move stops one frame before the vertical one, so the last
                    // frame applies only the height step.
                    if (actor[10] >= 10 && actor[10] < 42) {
                        actor[2] += actor[5];
                        actor[4] += actor[7];
                    }
                    if (actor[10] >= 10 && actor[10] <= 42) {
                        actor[3] += actor[6];
                        actor[6] -= 4;
                    }
                }
                if (actor[9] == 40 && (actor[10] == 30 || actor[10] == 37)) {
                    requestStageWithArray(23, actor);
                    for (int k = 0; k < 8; k++) {
                        int targetX = (actor[2] >> 8) + randomInt(9) - 4;
                        int targetZ = (actor[4] >> 8) + randomInt(9) - 4;
                        if (isWalkable(targetX, targetZ, false, false) && (targetX != actor[2] >> 8 || targetZ != actor[4] >> 8)) {
                            allocObject(actor[2], actor[3], actor[4], (targetX * 256 + 128 - actor[2]) / 32,
                                    64 + (super.tiles[targetX + targetZ * super.mapWidth][1] - actor[3]) / 32,
                                    (targetZ * 256 + 128 - actor[4]) / 32, randomInt(4096), 12, 32);
                            break;
                        }
                    }
                }
                if (actor[9] == 41 && actor[10] == 30) {
                    requestStageWithArray(41, actor);
                    int[] below;
                    if ((below = findLinkedEntry(actor[2] >> 8, (actor[4] >> 8) + 2)) != null) {
                        spawnEffect(below[2], below[3] + 128, below[4], 0, 0, 0, 9);
                        resetActor(below);
                    }
                }
                if (actor[9] == 3 && actor[10] == 30) {
                    requestStageWithArray(34, actor);
                    int mouthX = actor[2] + (-Util3D.sin(actor[8]) * 256 >> 12);
                    int mouthY = actor[3] + 256;
                    int mouthZ = actor[4] + (-Util3D.cos(actor[8]) * 256 >> 12);
                    for (int k = 0; k <= 4; k++) {
                        // Five shots spread 256 apart (22.5 degrees each), centred on the heading.
                        int angle = actor[8] + (k - 2) * 4096 / 16;
                        allocObject(mouthX, mouthY, mouthZ, -Util3D.sin(angle) * 256 / 8 >> 12, 0,
                                -Util3D.cos(angle) * 256 / 8 >> 12, 0, 1, 64);
                    }
                    spawnEffect(mouthX, mouthY, mouthZ, 0, 0, 0, 8);
                }
                // Turn the displayed facing toward the heading in steps of 128.
                if (actor[15] != actor[8]) {
                    // The displayed facing turns 128 per frame along the shorter way until it
                    // matches the heading. A full half turn takes 16 frames.
                    actor[15] = actor[15] + ((actor[15] - actor[8] & 0xfff) < 2048 ? -128 : 128) & 0xfff;
                }
                if (actor[9] != 1 && actor[9] != 2 && actor[10] == actor[11]) {
                    actor[9] = 1;
                    actor[10] = 0;
                }
                break;
            case 21:
                if (actor[9] == 1 && centeredEven) {
                    int tileX = actor[2] >> 8;
                    int tileZ = actor[4] >> 8;
                    if (randomInt(5) == 0) {
                        int activeCount = 0;
                        for (int k = 0; k < super.enemies.length; k++) {
                            if (super.enemies[k][0] != -1) {
                                activeCount++;
                            }
                        }
                        if (activeCount < 9) {
                            int dirX = -Util3D.sin(actor[8]) >> 12;
                            int dirZ = -Util3D.cos(actor[8]) >> 12;
                            int toPlayerX = super.player[2] - actor[2];
                            int toPlayerZ = super.player[4] - actor[4];
                            // across is the 2D cross product and forward the dot product of the
                            // heading with the direction to the player. A mostly-forward player
                            // picks the 52 attack. Otherwise 53 or 54 picks the side the player is
                            // on.
                            int across = toPlayerX * dirZ - toPlayerZ * dirX;
                            int forward;
                            if ((forward = toPlayerX * dirX + toPlayerZ * dirZ) > Math.abs(across)) {
                                actor[9] = 52;
                            } else if (across > 0) {
                                actor[9] = 53;
                            } else {
                                actor[9] = 54;
                            }
                            actor[11] = 120;
                        }
                    }
                    if (randomInt(5) == 0) {
                        actor[9] = 51;
                        actor[11] = 120;
                    }
                    if (randomInt(10) == 0) {
                        actor[9] = 50;
                        actor[11] = 120;
                    }
                    if ((actor[1] & 0x1000) != 0 && randomInt(5) == 0) {
                        int targetX = super.player[2] >> 8;
                        int targetZ = super.player[4] >> 8;
                        actor[9] = 10;
                        actor[11] = 64;
                        if (Math.abs(targetX - tileX) > Math.abs(targetZ - tileZ)) {
                            // The facing is snapped to the axis with the larger distance to the
                            // player. The jump itself goes straight to the player's tile.
                            actor[8] = targetX < tileX ? 1024 : 3072;
                        } else {
                            actor[8] = targetZ < tileZ ? 0 : 2048;
                        }
                        actor[5] = (targetX - tileX) * 256 / 32;
                        actor[7] = (targetZ - tileZ) * 256 / 32;
                        actor[6] = 64 + (super.tiles[targetX + targetZ * super.mapWidth][1] - actor[3]) / 32;
                    }
                    int jumpX = tileX + (-Util3D.sin(actor[8]) >> 12) * 2;
                    int jumpZ = tileZ + (-Util3D.cos(actor[8]) >> 12) * 2;
                    if (isInBounds(jumpX, jumpZ) && isLineBlocked(tileX, tileZ, jumpX, jumpZ)) {
                        actor[9] = 10;
                        actor[11] = 64;
                        actor[5] = (jumpX - tileX) * 256 / 32;
                        actor[7] = (jumpZ - tileZ) * 256 / 32;
                        actor[6] = 64 + (super.tiles[jumpX + jumpZ * super.mapWidth][1] - actor[3]) / 32;
                    }
                    if (actor[9] != 1) {
                        actor[10] = 0;
                    }
                }
                if ((actor[9] == 52 || actor[9] == 53 || actor[9] == 54) && actor[10] == 60) {
                    int baseAngle = actor[8];
                    switch (actor[9]) {
                        case 53:
                            baseAngle += 1024;
                            break;
                        case 54:
                            baseAngle -= 1024;
                            break;
                        default:
                            break;
                    }
                    // For each side, a projectile actor is placed one tile ahead and one tile to
                    // that side. It flies three tiles forward, but only if the landing tile can be
                    // entered.
                    int angle = baseAngle & 0xfff;
                    for (int side = -1; side <= 1; side += 2) {
                        int dirX = -Util3D.sin(angle) >> 12;
                        int dirZ = -Util3D.cos(angle) >> 12;
                        int startX = (actor[2] >> 8) + dirX - side * dirZ;
                        int startZ = (actor[4] >> 8) + dirZ + side * dirX;
                        int endX = startX + dirX * 3;
                        int endZ = startZ + dirZ * 3;
                        int[] shot;
                        if (isWalkable(endX, endZ, false, false) && (shot = spawnActor(startX, startZ, 18)) != null) {
                            shot[8] = angle;
                            shot[9] = 10;
                            shot[11] = 32;
                            shot[5] = (endX - startX) * 256 / shot[11];
                            shot[7] = (endZ - startZ) * 256 / shot[11];
                            // This is the same arc as the jumps above, for a flight of 32 frames:
                            // 2·32 = 64 plus the height difference divided by 32.
                            shot[6] = shot[11] * 2 + (super.tiles[endX + endZ * super.mapWidth][1] - shot[3]) / shot[11];
                            spawnEffect(shot[2] + dirX * 256, shot[3] + 384, shot[4] + dirZ * 256, 0, 0, 0, 9);
                            requestStageWithArray(23, actor);
                        }
                    }
                }
                if (actor[9] == 51) {
                    if (actor[10] == 30) {
                        requestStageWithArray(45, actor);
                    }
                    if (actor[10] >= 30 && actor[10] < 90 && (actor[10] & 1) == 0) {
                        // Sweep the spray angle back and forth around the heading.
                        int angle = actor[8] + Util3D.sin((actor[10] - 30) * 4096 / 60) / 8 & 0xfff;
                        int dirX = -Util3D.sin(angle);
                        int dirZ = -Util3D.cos(angle);
                        // The shots alternate between left and right muzzles, 256 units to either
                        // side.
                        int side = ((actor[10] & 2) - 1) * 256;
                        allocObject(actor[2] + (dirX * 256 >> 12) - (side * dirZ >> 12), actor[3] + 384,
                                actor[4] + (dirZ * 256 >> 12) + (side * dirX >> 12),
                                (-Util3D.sin(angle) * 256 / 8 >> 12) + randomInt(16) - 8, randomInt(16) - 16,
                                (-Util3D.cos(angle) * 256 / 8 >> 12) + randomInt(16) - 8, 0, 7, 24);
                    }
                    if (actor[10] == 90) {
                        clearStageIfMatch(45);
                    }
                }
                if (actor[9] == 50) {
                    if (actor[10] < 60 && (actor[10] & 7) == 0) {
                        int offsetX = randomInt(768) - 384;
                        int offsetY = randomInt(768);
                        int offsetZ = randomInt(768) - 384;
                        // These particles are given a velocity equal to their offset, aimed down
                        // toward the actor's base. This draws them inward.
                        spawnEffect(actor[2] + offsetX, actor[3] + offsetY, actor[4] + offsetZ, offsetX, -(actor[3] + offsetY),
                                offsetZ, 15);
                    }
                    if (actor[10] == 60) {
                        requestStageWithArray(41, actor);
                        spawnEffect(actor[2], actor[3] + 512, actor[4], 0, 16, 0, 9);
                        actor[1] ^= 0x1000;
                    }
                }
                if (actor[9] == 10) {
                    if (actor[10] == 8) {
                        requestStageWithArray(23, actor);
                    }
                    if (actor[10] == 40) {
                        clearStageIfMatch(7);
                        spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 14);
                    }
                    if (actor[10] >= 8 && actor[10] < 40) {
                        actor[2] += actor[5];
                        actor[4] += actor[7];
                    }
                    if (actor[10] >= 8 && actor[10] <= 40) {
                        actor[3] += actor[6];
                        actor[6] -= 4;
                    }
                }
                if (actor[15] != actor[8]) {
                    actor[15] = actor[15] + ((actor[15] - actor[8] & 0xfff) < 2048 ? -128 : 128) & 0xfff;
                }
                if (actor[9] != 1 && actor[9] != 2 && actor[10] == actor[11]) {
                    actor[9] = 1;
                    actor[10] = 0;
                }
                break;
            case 22:
                if (actor[9] == 0 && actor[10] == 60) {
                    switch (randomInt(4)) {
                        case 0:
                            actor[9] = 60;
                            break;
                        case 1:
                            actor[9] = 61;
                            break;
                        case 2:
                            actor[9] = 62;
                            break;
                        case 3:
                            actor[9] = 63;
                            break;
                        default:
                            break;
                    }
                    actor[10] = 0;
                    actor[11] = 120;
                    if (randomInt(3) == 0) {
                        int partnerType = randomInt(2) == 0 ? 23 : 24;
                        // partner is never read. The matching entries are found through the loop.
                        Object partner = null;
                        for (int k = 0; k < super.enemies.length; k++) {
                            int[] entry;
                            // Every live, grounded partner of the chosen kind is put into the same
                            // state and timer as this actor.
                            if ((entry = super.enemies[k])[0] == partnerType && entry[9] != 2 && (entry[1] & 1) != 0) {
                                actor[9] = partnerType == 23 ? 64 : 65;
                                entry[9] = actor[9];
                                entry[10] = actor[10];
                                entry[11] = actor[11];
                            }
                        }
                    }
                }
                if (actor[9] == 60 && actor[10] >= 30 && actor[10] < 90 && (actor[10] & 3) == 0) {
                    for (int k = 0; k < 4; k++) {
                        int targetX = randomInt(super.mapWidth);
                        int targetZ = randomInt(super.mapHeight);
                        if (isWalkable(targetX, targetZ, false, true)) {
                            allocObject(actor[2], actor[3], actor[4], (targetX - (actor[2] >> 8)) * 256 / 48,
                                    192 + (super.tiles[targetX + targetZ * super.mapWidth][1] - actor[3]) / 96,
                                    (targetZ - (actor[4] >> 8)) * 256 / 48, 0, 5, 96);
                            break;
                        }
                    }
                }
                if ((actor[9] == 61 || actor[9] == 62 || actor[9] == 63) && actor[10] >= 60) {
                    // Strike one region of the map: left half, right half or the near half of the upper level.
                    int left = 0;
                    int level = 0;
                    int top = 0;
                    int width = super.mapWidth;
                    int depth = super.mapHeight;
                    switch (actor[9]) {
                        case 61:
                            // Rounding up lets the two halves overlap on the middle column when
                            // the width is odd. Example: with width 9 each half is 5 columns wide,
                            // 0 to 4 and 4 to 8.
                            width = (width + 1) / 2;
                            break;
                        case 62:
                            width = (width + 1) / 2;
                            left = super.mapWidth - width;
                            break;
                        case 63:
                            depth /= 2;
                            level = 256;
                            break;
                        default:
                            break;
                    }
                    if (actor[10] == 60) {
                        // The stage is centred on the middle of the struck region.
                        requestStageWide(45, (left * 2 + width) * 256 / 2, level, (top * 2 + depth) * 256 / 2);
                    }
                    if (actor[10] == actor[11]) {
                        clearStageIfMatch(45);
                    }
                    if (super.player[2] >> 8 >= left && super.player[4] >> 8 >= top && super.player[2] >> 8 < left + width
                            && super.player[4] >> 8 < top + depth && super.player[3] == level) {
                        tryBeginAttack(super.player);
                    }
                    for (int k = 0; k < super.bombs.length; k++) {
                        int[] other;
                        if ((other = super.bombs[k])[0] != -1 && other[2] >> 8 >= left && other[4] >> 8 >= top
                                && other[2] >> 8 < left + width && other[4] >> 8 < top + depth && other[3] == level) {
                            removeActor(other);
                        }
                    }
                    for (int k = 0; k < 2; k++) {
                        int pointX = left * 256 + randomInt(width * 256);
                        int pointZ = top * 256 + randomInt(depth * 256);
                        if (sampleHeight(pointX, pointZ) == level) {
                            spawnEffect(pointX, level, pointZ, 0, 16, 0, 7);
                        }
                    }
                }
                if (actor[9] != 0 && actor[9] != 2 && actor[10] >= actor[11]) {
                    actor[9] = 0;
                    actor[10] = 0;
                }
                break;
            case 23:
            case 24:
                // When a partner's death timer runs out, it uses up one of slot 14 (set to 3),
                // goes inactive with flags 1, 2 and 0x10 cleared, and comes back after 600 frames.
                if (actor[9] == 2 && actor[10] == actor[11]) {
                    actor[14] = 3;
                    actor[9] = 0;
                    actor[10] = 0;
                    actor[11] = 600;
                    actor[1] &= ~0x13;
                }
                // It reappears when the timer reaches 600. An effect marks its return.
                if ((actor[1] & 1) == 0 && actor[10] == actor[11]) {
                    actor[1] |= 0x13;
                    spawnEffect(actor[2], actor[3] + 128, actor[4], 0, 0, 0, 9);
                }
                if ((actor[1] & 1) != 0 && actor[9] == 64 && actor[10] >= 30 && actor[10] < actor[11] - 30 && (actor[10] & 1) == 0) {
                    int originX = actor[2] + 256;
                    int originZ = actor[4] + 768;
                    int originY = actor[3] + 512;
                    allocObject(originX, originY, originZ, (super.player[2] - originX) / 16,
                            (sampleHeight(super.player[2], super.player[4]) - originY) / 16, (super.player[4] - originZ) / 16, 0, 13,
                            16);
                    if (actor[10] == 30) {
                        requestStageWithArray(29, actor);
                    }
                }
                if ((actor[1] & 1) != 0 && actor[9] == 65 && actor[10] == 30) {
                    allocObject(actor[2], actor[3] + 128, actor[4] + 768, 0, 0, 0, actor[8], 6, 128);
                    requestStageWithArray(46, actor);
                }
                if (actor[9] != 0 && actor[9] != 2 && actor[10] >= actor[11]) {
                    actor[9] = 0;
                    actor[10] = 0;
                }
                break;
            default:
                break;
        }

        // Shared ranged attack of state 11.
        if (actor[9] == 11) {
            if (actor[10] == 30) {
                int dirX = -Util3D.sin(actor[8]) >> 12;
                int dirZ = -Util3D.cos(actor[8]) >> 12;
                int kind = 0;
                switch (actor[0]) {
                    case 10:
                        requestStageWithArray(39, actor);
                        spawnEffect(actor[2] + dirX * 128, actor[3] + 128, actor[4] + dirZ * 128, 0, 0, 0, 8);
                        break;
                    case 11:
                        requestStageWithArray(40, actor);
                        break;
                    case 17:
                        requestStageWithArray(34, actor);
                        kind = 4;
                        break;
                    default:
                        break;
                }
                allocObject(actor[2], actor[3] + 128, actor[4], dirX * 42, 0, dirZ * 42, actor[8], kind, 64);
            }
            if (actor[10] == 60) {
                actor[9] = 1;
                actor[10] = 0;
            }
        }
        // Every state except the state 10 arc snaps the actor to the terrain height each frame.
        if (actor[9] != 10) {
            actor[3] = sampleHeight(actor[2], actor[4]);
        }

        // --- Death sequence ---
        if (actor[9] == 2 && (actor[1] & 0x80) != 0 && (actor[1] & 1) != 0) {
            int offsetX = randomInt(1024) - 512;
            int offsetY = randomInt(1024);
            int offsetZ = randomInt(1024) - 512;
            int burstX = actor[2] + offsetX;
            int burstY = actor[3] + offsetY;
            int burstZ = actor[4] + offsetZ;
            if ((super.frameCounter & 1) != 0) {
                spawnEffect(burstX, burstY, burstZ, 0, 0, 0, 0);
                if ((super.frameCounter & 4) == 0) {
                    if ((super.frameCounter & 8) == 0) {
                        setPendingStage(21);
                    } else if ((actor[1] & 0x20) != 0) {
                        playSound(21);
                    }
                }
            } else if ((super.frameCounter & 2) == 0) {
                spawnEffect(burstX, burstY, burstZ, offsetX / 32, offsetY / 32, offsetZ / 32, 2);
            }
            if (actor[10] == 1 && (actor[1] & 0x20) != 0) {
                spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 13);
            }
            // The actor stops blocking and colliding at 4/5 of the death timer. Example: with slot
            // 11 at 100, that happens at frame 80.
            if (actor[10] >= actor[11] * 4 / 5) {
                actor[1] &= ~3;
            }
        }
        if (actor[9] == 2 && actor[10] >= actor[11]) {
            // A flag-0x20 actor also counts its kill and changes the stage, but only if the player
            // is not dying at the same time.
            if ((actor[1] & 0x20) != 0 && super.player[9] != 2) {
                switch (actor[0]) {
                    case 20:
                        super.counters[0]++;
                        break;
                    case 21:
                        super.counters[1]++;
                        break;
                    default:
                        break;
                }
                changeStage(65568);
            }
            // The slot is freed last, after all the reads above.
            resetActor(actor);
        }
    }
}
