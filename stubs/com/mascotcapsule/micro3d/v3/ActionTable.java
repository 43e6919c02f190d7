// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/** Animation data; it keeps the bytes it is given and decodes nothing. */
public class ActionTable {
    private final byte[] data;

    /** Reads the resource; a path without a leading "/" is taken from the root. */
    public ActionTable(String path) throws IOException {
        this.data = Util3D.readResource(path);
    }

    /** The data is not decoded, so every action has a single frame. */
    public int getNumFrames(int action) {
        return 1;
    }
}
