// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales this vector to length 4096 (1.0 in fixed point); a zero vector stays zero. */
    public void unit() {
        double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (len == 0.0) {
            return;
        }
        x = (int) Math.floor(x * 4096.0 / len + 0.5);
        y = (int) Math.floor(y * 4096.0 / len + 0.5);
        z = (int) Math.floor(z * 4096.0 / len + 0.5);
    }
}
