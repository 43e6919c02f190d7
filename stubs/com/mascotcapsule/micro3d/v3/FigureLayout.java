// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Projection and placement settings; it keeps what it is given. */
public class FigureLayout {
    private AffineTrans affineTrans;
    private int centerX;
    private int centerY;
    private boolean perspective;
    private int near;
    private int far;
    private int angle;
    private int parallelWidth;
    private int parallelHeight;

    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /** Perspective projection; angle in 4096 units per turn. */
    public void setPerspective(int near, int far, int angle) {
        this.perspective = true;
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setParallelSize(int width, int height) {
        this.perspective = false;
        this.parallelWidth = width;
        this.parallelHeight = height;
    }
}
