// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves.
// Written from the game's call sites only: the math is real, drawing draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util3D {
    /** Sine of an angle in 4096 units per turn, scaled by 4096. */
    public static int sin(int angle) {
        double rad = (angle & 4095) * (2.0 * Math.PI / 4096.0);
        return (int) Math.floor(Math.sin(rad) * 4096.0 + 0.5);
    }

    /** Cosine of an angle in 4096 units per turn, scaled by 4096. */
    public static int cos(int angle) {
        return sin(angle + 1024);
    }

    /** Integer square root (floor); 0 for values of 0 or below. */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int rem = value;
        int res = 0;
        int bit = 1 << 30;
        while (bit > rem) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (rem >= res + bit) {
                rem -= res + bit;
                res = (res >> 1) + bit;
            } else {
                res >>= 1;
            }
            bit >>= 2;
        }
        return res;
    }

    /** Reads a whole resource; a path without a leading "/" is taken from the root. */
    static byte[] readResource(String path) throws IOException {
        if (path == null) {
            throw new IOException("resource path is null");
        }
        String name = path.startsWith("/") ? path : "/" + path;
        InputStream in = Util3D.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
