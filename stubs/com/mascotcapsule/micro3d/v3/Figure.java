// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/** Model data; it keeps the bytes, texture and posture it is given and decodes nothing. */
public class Figure {
    private final byte[] data;
    private Texture texture;
    private ActionTable actionTable;
    private int action;
    private int frame;

    /** Reads the resource; a path without a leading "/" is taken from the root. */
    public Figure(String path) throws IOException {
        this.data = Util3D.readResource(path);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
        this.actionTable = actionTable;
        this.action = action;
        this.frame = frame;
    }
}
