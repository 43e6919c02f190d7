// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * 3x4 matrix. The 3x3 part is fixed point with 4096 = 1.0; m03, m13, m23 are translations in
 * plain units.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    /** Starts as the identity. */
    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 4096, 0, 0, 0, 4096);
    }

    /** Sets this to a rotation about X; angle in 4096 units per turn. */
    public void setRotationX(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        set(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    /** Sets this to a rotation about Y; angle in 4096 units per turn. */
    public void setRotationY(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        set(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    /** Same as setRotationX. */
    public void rotationX(int angle) {
        setRotationX(angle);
    }

    /** Same as setRotationY. */
    public void rotationY(int angle) {
        setRotationY(angle);
    }

    /** Sets this to a rotation about Z; angle in 4096 units per turn. */
    public void rotationZ(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        set(c, -s, 0, s, c, 0, 0, 0, 4096);
    }

    /** this = a * b; safe when this is a or b. */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = dot(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
        int r01 = dot(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
        int r02 = dot(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
        int r03 = dot(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
        int r10 = dot(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
        int r11 = dot(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
        int r12 = dot(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
        int r13 = dot(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
        int r20 = dot(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
        int r21 = dot(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
        int r22 = dot(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
        int r23 = dot(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    private static int dot(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }

    /** Sets the 3x3 part row by row and clears the translation. */
    private void set(int a00, int a01, int a02, int a10, int a11, int a12,
            int a20, int a21, int a22) {
        m00 = a00; m01 = a01; m02 = a02; m03 = 0;
        m10 = a10; m11 = a11; m12 = a12; m13 = 0;
        m20 = a20; m21 = a21; m22 = a22; m23 = 0;
    }
}
