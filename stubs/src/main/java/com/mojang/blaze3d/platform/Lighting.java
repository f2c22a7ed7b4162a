// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Lighting), not Mojang's code.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

public final class Lighting {

    /** setupLevel: the two world lights; this stand-in's shaders have no lights. */
    public static void m_252756_(Matrix4f matrix) {
    }

    private Lighting() {
    }
}
