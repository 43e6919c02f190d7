// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/** Render target. Binding is tracked; every drawing call draws nothing. */
public class Graphics3D {
    private Graphics target;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        target = g;
    }

    public void release(Graphics g) {
        target = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout,
            Effect3D effect, int command, int count, int[] vertices, int[] normals,
            int[] textureCoords, int[] colors) {
    }
}
