// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/** Texture data; it keeps the bytes it is given and decodes nothing. */
public class Texture {
    private final byte[] data;
    private final boolean forModel;

    /** Reads the resource; a path without a leading "/" is taken from the root. */
    public Texture(String path, boolean forModel) throws IOException {
        this.data = Util3D.readResource(path);
        this.forModel = forModel;
    }

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
        this.forModel = forModel;
    }
}
