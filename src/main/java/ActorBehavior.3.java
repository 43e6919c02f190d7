import com.mascotcapsule.micro3d.v3.Util3D;

public class ActorBehavior extends GameState
{
    public final void updateActor(final int[] actor)
    {
        if(actor[0] == -1)
            return;

        // Velocity is applied before any per-type checks, so every collision test below sees this
        // frame's new position, and actor[10] counts frames up to the lifetime in actor[11].
        actor[2] += actor[5];
        actor[3] += actor[6];
        actor[4] += actor[7];
        actor[10]++;

        switch(actor[0])
        {
            case 0:
            case 4:
                // Expires at end of life, on reaching the ground, or on entering a non-walkable
                // tile; coordinates >> 8 convert world units to tiles.
                if(actor[10] == actor[11] || actor[3] <= this.sampleHeight(actor[2], actor[4]) || !this.isWalkable(actor[2] >> 8, actor[4] >> 8, false, true))
                    this.resetActor(actor);
                break;

            case 1:
                // The bounds check must come first: without it the tile lookup could index outside
                // the map.
                if(actor[10] == actor[11] || actor[3] <= this.sampleHeight(actor[2], actor[4]) || !this.isInBounds(actor[2] >> 8, actor[4] >> 8) || this.tiles[(actor[2] >> 8) + (actor[4] >> 8) * this.mapWidth][4] != 0)
                    this.resetActor(actor);
                break;

            case 2:
                if(actor[10] == actor[11])
                {
                    this.allocEffect(actor[2], actor[3], actor[4], 0, 3);
                    this.resetActor(actor);
                }
                break;

            case 3:
                // Gravity of 4 units per frame, applied after this frame's move, so it takes
                // effect next frame.
                actor[6] -= 4;

                for(int i = 0; i < this.enemies.length; i++)
                {
                    final int[] unit;
                    if((unit = this.enemies[i])[0] == -1)
                        continue;
                    // The hit box is 128 on X and Z and 256 vertically around a point 128 above
                    // the unit. applyHit runs every frame the actor overlaps, not once.
                    if(Math.abs(unit[2] - actor[2]) <= 128 && Math.abs(unit[3] + 128 - actor[3]) <= 256 && Math.abs((unit[4]) - actor[4]) <= 128)
                        this.applyHit(unit, null);
                }

                if(actor[10] == actor[11])
                {
                    this.spawnEffect(actor[2], actor[3] + 128, actor[4], 0, 0, 0, 8);
                    this.resetActor(actor);
                }
                break;

            case 5:
                // At half of its lifetime, horizontal motion stops and the actor falls straight
                // down.
                if(actor[10] == (actor[11] / 2))
                {
                    actor[5] = 0;
                    actor[7] = 0;
                }

                actor[6] -= 4;

                if(actor[10] == actor[11])
                {
                    this.spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 8);
                    this.resetActor(actor);
                    this.setFlag(2);
                    this.setPendingStage(44);
                }
                break;

            case 6:
                final int dx;
                final int dz;

                // Only re-pick a heading when close to the centre of a tile
                if(((dx = (actor[2] & 511) - 128) >= -16) && (dx <= 16) && ((dz = (actor[4] & 511) - 128) >= -16) && (dz <= 16))
                {
                    final int targetX;
                    final int targetZ;
                    final int originX;
                    final int originZ;
                    final int direction;
                    final int axis;

                    targetX = super.player[2] - actor[2];
                    targetZ = super.player[4] - actor[4];
                    // The four headings are quarter turns of the 4096-unit circle; the X or Z axis
                    // with the larger distance to the player wins.
                    originX = targetX < 0 ? 1024 : 3072;
                    originZ = targetZ < 0 ? 0 : 2048;
                    actor[8] = Math.abs(targetX) > Math.abs(targetZ) ? originX : originZ;

                    // One-tile probe along the chosen heading: sin/cos are scaled by 4096, so >>
                    // 12 yields -1, 0 or 1 at these angles. If that tile is not walkable, the
                    // other axis is tried without a second check.
                    if(!this.isWalkable((actor[2] >> 8) + ((-Util3D.sin(actor[8])) >> 12), (actor[4] >> 8) + ((-Util3D.cos(actor[8])) >> 12), false, true))
                        actor[8] = Math.abs(targetX) > Math.abs(targetZ) ? originZ : originX;
                }

                // Fixed speed of 32 units per frame along the heading, independent of actor[5..7],
                // which were already added above.
                actor[2] += ((-Util3D.sin(actor[8]) * 32) >> 12);
                actor[4] += ((-Util3D.cos(actor[8]) * 32) >> 12);

                if((actor[10] & 3) == 0)
                {
                    // Unit direction components; trail puffs spawn 128 units behind the actor and
                    // drift backwards at 32 per axis.
                    final int offX = (-Util3D.sin(actor[8])) >> 12;
                    final int offZ = (-Util3D.cos(actor[8])) >> 12;
                    this.spawnEffect(actor[2] - offX * 128, actor[3],
                                    actor[4] - offZ * 128,
                                    this.randomInt(7) - 3 - offX * 32,
                                    this.randomInt(7) - 3,
                                    this.randomInt(7) - 3 - offZ * 32,
                                    8);
                }

                if(actor[10] == actor[11] || actor[3] <= this.sampleHeight(actor[2], actor[4]) || !this.isWalkable(actor[2] >> 8, actor[4] >> 8, false, true) || this.tiles[(actor[2] >> 8) + (actor[4] >> 8) * this.mapWidth][4] != 0)
                {
                    this.spawnEffect(actor[2], actor[3], actor[4], 0, 0, 0, 9);
                    this.resetActor(actor);
                }
                break;

            case 10:
            case 11:
                if(this.randomInt(10) == 0)
                    this.spawnEffect(
                        actor[2] + this.randomInt(256) - 128,
                        actor[3] + this.randomInt(256),
                        actor[4] + this.randomInt(256) - 128,
                        this.randomInt(64) - 32,
                        this.randomInt(64) + 128,
                        this.randomInt(64) - 32, 1);

                if((actor[10] & 1) == 0 && actor[10] > 2)
                    this.spawnEffect(
                        actor[2] + this.randomInt(64) - 32,
                        actor[3] + this.randomInt(64),
                        actor[4] + this.randomInt(64) - 32,
                        this.randomInt(16) - 8,
                        this.randomInt(16),
                        this.randomInt(16) - 8, 5);

                // Bit 0x10 turns on at half of its lifetime; it enables the actor-and-pickup
                // collision pass at the end.
                if(actor[10] < (actor[11] / 2))
                {
                    actor[1] &= ~0x10;
                } else {
                    actor[1] |= 0x10;
                }

                if(actor[0] == 11 && actor[10] == (actor[11] / 2))
                {
                    actor[5] = 0;
                    actor[7] = 0;
                    actor[1] |= 2;
                }

                if(actor[10] == actor[11])
                {
                    actor[5] = 0;
                    actor[6] = 0;
                    actor[7] = 0;
                }

                if(actor[10] < actor[11])
                    actor[6] -= 4;

                // After landing, the actor waits 30 more frames before it is freed.
                if(actor[10] == actor[11] + 30)
                    this.resetActor(actor);
                break;

            case 12:
                if(actor[10] == actor[11])
                {
                    actor[5] = 0;
                    actor[6] = 0;
                    actor[7] = 0;
                    this.requestStageWithArray(41, actor);
                }

                // Four frames of burst particles on a random circle of radius 256.
                if(actor[10] >= actor[11] && actor[10] < actor[11] + 4)
                {
                    final int angle;
                    final int x;
                    final int z;

                    x = Util3D.sin(angle = this.randomInt(4096)) * 256 >> 12;
                    z = Util3D.cos(angle) * 256 >> 12;

                    this.spawnEffect(actor[2] + x, actor[3], actor[4] + z, (x / 256) + this.randomInt(8) - 4, this.randomInt(16), (z / 256) + this.randomInt(8) - 4, 9);
                }

                if(actor[10] < actor[11])
                    actor[6] -= 4;

                if(actor[10] == actor[11] + 30)
                    this.spawnActor(actor[2] >> 8, actor[4] >> 8, 0);

                // After the respawn the actor rises at 8 per frame until it is freed 60 frames
                // later.
                if(actor[10] > actor[11] + 30)
                    actor[6] += 8;

                if(actor[10] == actor[11] + 90)
                    this.resetActor(actor);
                break;

            case 13:
                if(actor[10] == actor[11])
                {
                    // Collision is enabled only on the exact frame actor[10] equals actor[11].
                    actor[1] |= 0x10;
                    this.spawnEffect(actor[2], actor[3], actor[4], 0, 64, 0, 11);
                    for(int i = 0; i < 2; i++)
                        this.spawnEffect(actor[2], actor[3], actor[4], this.randomInt(64) - 32, this.randomInt(128) + 128, this.randomInt(64) - 32, 1);
                } else {
                    actor[1] &= ~0x10;
                }

                if(actor[10] >= actor[11] + 4)
                    this.resetActor(actor);
                break;

            default:
                if(actor[10] == actor[11])
                    this.resetActor(actor);
                break;
        }

        // Some cases above free the actor; the collision pass must not run on a freed slot.
        if(actor[0] == -1)
            return;

        if((actor[1] & 16) != 0)
        {
            for(int i = 0; i < this.bombs.length; i++)
            {
                final int[] target;
                if((target = this.bombs[i])[0] == -1)
                    continue;
                // On contact with another live actor both are removed; returning at once avoids
                // touching the cleared slot again.
                if(Math.abs(target[2] - actor[2]) <= 128 && Math.abs(target[3] + 128 - actor[3]) < 256 && Math.abs(target[4] - actor[4]) <= 128)
                {
                    this.removeActor(target);
                    this.resetActor(actor);
                    return;
                }
            }
            for(int i = 0; i < this.characters.length; i++)
            {
                final int[] pickup;
                if((pickup = this.characters[i])[0] == -1)
                    continue;

                if(Math.abs(pickup[2] - actor[2]) <= 128 && Math.abs(pickup[3] + 128 - actor[3]) < 256 && Math.abs((pickup[4]) - actor[4]) <= 128 && this.tryBeginAttack(pickup))
                {
                    this.resetActor(actor);
                    return;
                }
            }
        }
    }

    public final int[] spawnEffect(final int x, final int y, final int z, final int vx, final int vy, final int vz, final int subType)
    {
        int[] effect;
        // Takes the first free slot. If the pool is full, null is returned and the effect is
        // dropped.
        for(int i = 0; i < this.effectPool.length; i++)
        {
            if((effect = this.effectPool[i])[0] == -1)
            {
                effect[2] = x;
                effect[3] = y;
                effect[4] = z;
                effect[5] = vx;
                effect[6] = vy;
                effect[7] = vz;
                // The type is set after the fields because a slot counts as in use once [0] is not
                // -1. The default lifetime of 10 frames is overridden per type below.
                effect[0] = subType;
                effect[11] = 10;

                switch(subType)
                {
                    case 7:
                        effect[11] = 22;
                        break;
                    case 9:
                        effect[11] = 30;
                        break;
                    case 12:
                        effect[11] = 30;
                        break;
                    case 13:
                        effect[11] = 30;
                        break;
                    case 0:
                        effect[11] = 30;
                        break;
                    case 11:
                        effect[11] = 4;
                        break;
                    case 14:
                        effect[11] = 7;
                        break;
                }
                return effect;
            }
        }
        return null;
    }

    public final void updateEffects()
    {
        for(int i = 0; i < this.effectPool.length; i++)
        {
            final int[] fx;
            if((fx = this.effectPool[i])[0] == -1)
                continue;

            // The lifetime test runs before movement, so an effect is freed without a final move
            // on its last frame.
            if(++fx[10] == fx[11])
            {
                this.resetActor(fx);
                continue;
            }

            fx[2] += fx[5];
            fx[3] += fx[6];
            fx[4] += fx[7];

            switch(fx[0])
            {
                case 1:
                    // Each step keeps 3/4 of the velocity: 64 becomes 48, then 36.
                    fx[5] = (fx[5] * 3) >> 2;
                    fx[6] = (fx[6] * 3) >> 2;
                    fx[7] = (fx[7] * 3) >> 2;
                    break;

                case 2:
                    fx[6] -= 2;
                    break;

                case 5:
                    fx[5] = (fx[5] * 15) >> 4;
                    // Keeps 15/16 of the speed, with a constant upward push of 4, so the effect
                    // rises.
                    fx[6] = ((fx[6] * 15) >> 4) + 4;
                    fx[7] = (fx[7] * 15) >> 4;
                    break;

                case 6:
                    fx[5] = (fx[5] * 15) >> 4;
                    fx[6] = ((fx[6] * 15) >> 4) + 8;
                    fx[7] = (fx[7] * 15) >> 4;
                    break;

                case 15:
                    // Undoes this frame's move, so the effect stays put while its velocity is
                    // kept.
                    fx[2] -= fx[5];
                    fx[3] -= fx[6];
                    fx[4] -= fx[7];
                    break;
            }
        }
    }

    public final int[] spawnObject(final int x, final int z, final int w, final int h, final int rot, final int type, final int state)
    {
        int[] object;
        for(int i = 0; i < this.gimmicks.length; i++)
        {
            if((object = this.gimmicks[i])[0] == -1)
            {
                object[0] = type;
                object[8] = rot;
                // Tile coordinates times 256 give world units; adding w*128 and h*128 centres the
                // object on its w by h footprint, e.g. x=3, w=2 gives 1024.
                object[2] = x * 256 + w * 128;
                object[4] = z * 256 + h * 128;
                object[13] = state;
                object[1] &= ~0x2;

                switch(object[0])
                {
                    case 0:
                        // Clears the tile one step in front of the object along its rotation.
                        // Adding width or height before % wraps a -1 step at the edge to the
                        // opposite side rather than producing a negative index.
                        this.tiles[(x + ((-Util3D.sin(object[8])) >> 12) + this.mapWidth) % this.mapWidth + (z + ((-Util3D.cos(object[8])) >> 12) + this.mapHeight) % this.mapHeight * this.mapWidth][0] = 0;
                        break;

                    case 4:
                    case 5:
                        // Shifts the centre back along the facing by (w-1) or (h-1) half-tiles, so
                        // the object sits at the end of its footprint instead of the middle.
                        object[2] -= ((-Util3D.sin(object[8])) >> 12) * (w - 1) * 128;
                        object[4] -= ((-Util3D.cos(object[8])) >> 12) * (h - 1) * 128;
                        if(object[0] == 4)
                            object[3] += 1024;
                        object[1] |= 0x2;
                        break;

                    case 7:
                        object[8] = 1024;
                        break;

                    case 10:
                        object[1] |= 0x2;
                        break;
                }

                // The terrain height is added after the type-specific offsets, so type 4 ends 1024
                // above the ground rather than at 1024.
                object[3] += this.sampleHeight(object[2], object[4]);

                // Type 7 returns before the footprint loop, so its tiles keep value 2.
                if(object[0] == 7)
                    return object;

                for(int ty = z; ty < z + h; ty++)
                    for(int tx = x; tx < x + w; tx++)
                    {
                        // Footprint tiles of value 2 become 0; out-of-bounds tiles are skipped,
                        // because the footprint may extend past the map edge.
                        if(this.isInBounds(tx, ty) && this.tiles[tx + ty * this.mapWidth][0] == 2)
                            this.tiles[tx + ty * this.mapWidth][0] = 0;
                    }
                return object;
            }
        }
        return null;
    }

    public static boolean enabled = true;

    private static byte[] buffer;
}
