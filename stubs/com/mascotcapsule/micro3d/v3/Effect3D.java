// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Render settings; it keeps what it is given. */
public class Effect3D {
    private Light light;
    private final int shading;
    private boolean transparency;
    private final Texture texture;

    public Effect3D(Light light, int shading, boolean transparency, Texture texture) {
        this.light = light;
        this.shading = shading;
        this.transparency = transparency;
        this.texture = texture;
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
