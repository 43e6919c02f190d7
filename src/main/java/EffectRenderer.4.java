import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

public final class EffectRenderer extends ActorBehavior implements Runnable {

    public final void drawEffect(Graphics3D g, int[] e) {

        final int type = e[0];
        if (type == -1) return;
        final int[] src = spawns[e[13]];
        int idx = 0;
        int flip = 0;
        int sx = 4096;
        int sy = 4096;
        switch (type) {
            case 0: {
                // Heading e[8] is a 4096-step angle; adding 256 (half of 512) rounds to the
                // nearest of 8 sectors. With e[8] = 1000 and frameCounter = 0, (1256 * 8) >> 12 =
                // 2.
                idx = (e[8] + yawAngle + 256) * 8
                        >> 12 & 7;
                if (e[9] == 31) {
                    // During state 31, e[10] / e[11] is the progress; the angle runs two full
                    // turns while k shrinks from 2048 to 0, so the scale wobble fades out. e[11]
                    // must not be zero here.
                    int angle = e[10] * 8192 / e[11];
                    int k = (e[11] - e[10]) * 2048 / e[11];
                    sx = 4096 - (Util3D.sin(angle) * k >> 12);
                    sy = 4096 - (Util3D.cos(angle) * k >> 12);
                }
            }
            break;
            case 1:
                flip = (e[12] & 2) != 0 ? 1 : 0;
                if (e[9] == 31) {
                    idx = e[10] * 6 / 30 % 6;
                    int a = e[10] * 4096 / 30;
                    // Tint level swings between 0 and 128 over 30 ticks of e[10]; shifting by 16
                    // places it in the top colour byte.
                    int d = (64 * Util3D.sin(a) >> 12) + 64;
                    renderTint(g, d << 16);
                }
                break;
            case 2:
                return;
            case 3:
                if (e[9] == 31) idx = 1;
                else {
                    if ((e[1] & 8192) != 0) idx = 2;
                }
                break;
            case 4:
                if (e[9] == 30 && e[10] >= 37 && e[10] < 161) idx = 1;
                break;
            case 5:
                if (e[9] == 0) {
                    // Four sectors of 1024 rounded by 512, then multiplied by 4 to pick a row of
                    // four animation frames cycling every 10 ticks of e[10].
                    idx = (e[8] + 512) * 4
                            >> 12 & 3;
                    idx = idx * 4 + (e[10] * 12 / 30 & 3);
                } else {
                    // Frames 16 and up are used outside state 0; adding 2 when e[5] is negative
                    // picks the second pair, and e[10] * 2 / e[11] adds 0 or 1 while e[10] <
                    // e[11].
                    idx = 16 + ((e[5] < 0) ? 2 : 0);
                    idx += e[10] * 2 / e[11];
                }
                break;
            case 6:
                if (e[10] < 20) {
                    sx = 4096 + Util3D.cos(e[10] * 4096 / 8) / 8;
                    sy = 4096 + Util3D.sin(e[10] * 4096 / 8) / 8;
                }
                break;
            case 7: {
                int r0 = 0, r1 = 0, heightOffset = 0;
                return;
            }
            case 8:
                idx = (e[8] + yawAngle + 256) * 8
                        >> 12 & 7;
                flip = (e[12] & 2) != 0 ? 1 : 0;
                break;
            case 10:
                renderFigure(g,
                        (src[0] * 2 + src[2]) * 128,
                        e[3] + 1024,
                        (src[1] * 2 + src[3]) * 128,
                        e[8] + 1024,
                        0,
                        Util3D.sin(e[10] * 4096 / 180) / 4,
                        4096, 4096, 4096, 5,
                        0, 0);
                return;
            case 11:
                int seg = 15;
                renderFigure(g,
                        e[2] + (-Util3D.sin(e[8]) * 128 * seg / 16 >> 12),
                        e[3],
                        e[4] + (-Util3D.cos(e[8]) * 128 * seg / 16 >> 12) + 8,
                        (e[8] + 2048) + ((e[9] != 31 || e[11] == 0) ? 0 : ((e[10] * 4096) / e[11])),
                        0, 0,
                        4096, 4096, 4096, 6, 0, 0);
                return;
            case 12:
                return;
            case 13:
                renderFigure(g,
                        (src[0] * 2 + src[2]) * 128,
                        e[3],
                        (src[1] * 2 + src[3]) * 128,
                        0, 0, 0,
                        4096 * src[2], 6144, 4096 * src[3], 7,
                        0, 0);
                return;
        }
        addSprite(
                e[2], e[3] + 128, e[4],
                0, 0, -64, 70 + type,
                idx, flip != 0 ? 1 : 0, sx, sy, 0);
    }

    public final void drawTiles(Graphics3D g) {
        int n = 0;
        // A first pass counts occupied cells so the vertex and texture arrays are sized exactly;
        // with none, nothing is drawn.
        for (int k = 0; k < tiles.length; k++) {
            if (tiles[k][7] != -1) n++;
        }
        if (n == 0) return;
        final int[] src = frameData[71 + 1];
        int[] v = new int[n * 4 * 3];
        int[] u = new int[n * 4 * 2];
        int vi = 0, ti = 0;
        for (int r = 0; r < mapHeight; r++) {
            for (int c = 0; c < mapWidth; c++) {
                final int[] cell = tiles[c + r * mapWidth];
                if (cell[7] == -1) continue;
                final int[] tile = shapeTable[cell[7] & 3];
                final int ii = (c + r * mapWidth) * 4;
                v[vi++] = (c + tile[2]) * 256;
                // tile[] holds (x, z) corner offsets of 0 or 1; heightMap keeps four corners per
                // cell, indexed x + z * 2.
                v[vi++] = (heights[ii + tile[2] + tile[3] * 2] * 128) + 8;
                v[vi++] = (r + tile[3]) * 256;
                v[vi++] = (c + tile[4]) * 256;
                v[vi++] = (heights[ii + tile[4] + tile[5] * 2] * 128) + 8;
                v[vi++] = (r + tile[5]) * 256;
                v[vi++] = (c + tile[6]) * 256;
                v[vi++] = (heights[ii + tile[6] + tile[7] * 2] * 128) + 8;
                v[vi++] = (r + tile[7]) * 256;
                v[vi++] = (c + tile[0]) * 256;
                v[vi++] = (heights[ii + tile[0] + tile[1] * 2] * 128) + 8;
                v[vi++] = (r + tile[1]) * 256;
                final int ua = animFrame * 16;
                final int va = (cell[7] >> 2) * 16;
                // The last row of the atlas (va = 48) uses 15 texels so sampling stays inside the
                // image.
                final int acell = (va == 48 ? 15 : 16);
                u[ti++] = ua + 0 + 176 + acell;
                u[ti++] = 0 + va;
                u[ti++] = ua + 0 + 176 + acell;
                u[ti++] = acell + va;
                u[ti++] = ua + 0 + 176;
                u[ti++] = acell + va;
                u[ti++] = ua + 0 + 176;
                u[ti++] = 0 + va;
            }
        }
        g.renderPrimitives(spriteTextures[src[0]], 0, 0, layout, effect, 67121152, n, v, new int[n * 4 * 3], u, new int[n]);
    }

    public final void drawRing(Graphics3D g, int x, int y, int z, int outerR, int innerR, int height, int texIdx, int scrollVal, int seg, int sC) {
        final int[] src = frameData[30 + texIdx];
        int[] v = new int[seg * 4 * 3];
        int[] c = new int[seg * 4 * 3];
        int[] u = new int[seg * 4 * 2];
        int vi = 0, ci = 0, ti = 0;

        // Hole is a quarter turn of the sine table, so _sin[i + hole] is the cosine of step i; the
        // table holds seg + hole + 1 entries so index i + 1 + hole stays in range.
        final int hole = seg / 4;
        int[] _sin = new int[seg + hole + 1];
        for (int i = 0; i < _sin.length; i++) _sin[i] = Util3D.sin(4096 * i / seg);

        // Unit-length pair with sC in 4096 fixed point: with sC = 4096 the outer edge colour
        // components become (0, 0, 4096).
        final int cs = Util3D.sqrt(4096 * 4096 - sC * sC);

        scrollVal = scrollVal + src[2];
        for (int i = 0; i < seg; i++) {
            v[vi++] = (_sin[i + 0 + hole] * outerR >> 12);
            v[vi++] = 0;
            v[vi++] = (_sin[i + 0] * outerR >> 12);
            v[vi++] = (_sin[i + 1 + hole] * outerR >> 12);
            v[vi++] = 0;
            v[vi++] = (_sin[i + 1] * outerR >> 12);
            v[vi++] = (_sin[i + 1 + hole] * innerR >> 12);
            v[vi++] = height;
            v[vi++] = (_sin[i + 1] * innerR >> 12);
            v[vi++] = (_sin[i + 0 + hole] * innerR >> 12);
            v[vi++] = height;
            v[vi++] = (_sin[i + 0] * innerR >> 12);
            c[ci++] = cs;
            c[ci++] = 0;
            c[ci++] = sC;
            c[ci++] = cs;
            c[ci++] = 0;
            c[ci++] = sC;
            c[ci++] = 4096;
            c[ci++] = 0;
            c[ci++] = 0;
            c[ci++] = 4096;
            c[ci++] = 0;
            c[ci++] = 0;
            final int u0 = src[1] + (src[3] * (0 + i) / seg);
            final int u1 = src[1] + (src[3] * (1 + i) / seg);
            u[ti++] = u0;
            u[ti++] = scrollVal;
            u[ti++] = u1;
            u[ti++] = scrollVal;
            u[ti++] = u1;
            u[ti++] = scrollVal;
            u[ti++] = u0;
            u[ti++] = scrollVal;
        }

        AffineTrans at = new AffineTrans();
        at.setIdentity();
        setTransformRow(at, 3, x, y, z);
        // Ring offset is applied before baseTransform, so x, y, z are given in the space
        // baseTransform maps from.
        at.mul(cameraTrans, at);
        layout.setAffineTrans(at);

        g.renderPrimitives(spriteTextures[src[0]], 0, 0, layout, effect, 67121985, seg, v, c, u, new int[seg]);
    }

    public final void drawPulse(Graphics3D g, int[] e) {
        if (e[0] == -1 || e[10] == 0) return;
        // Radius grows to 128 over the first 30 ticks of e[10] and then holds.
        final int r = Math.min(e[10], 30) * 128 / 30;
        drawRing(g, e[2], e[3], e[4], r, r, 128 << 2, 3 + e[0], frameCounter / 5 & 31, 8, 4096);
        drawRing(g, e[2], e[3], e[4], r, r * 9 / 8, 128 + (128 << 1), 3 + e[0], frameCounter / 3 & 31, 8, 4096);
    }

    public final void updateRenderFlags() {
        // Every seventh clock tick chooses between two stages by whether clock is below 14; all
        // other ticks use the third.
        if (stage % 7 == 0) {
            if (stage < 14) changeStage(131074);
            else changeStage(393216);
        } else changeStage(262146);
    }
}
