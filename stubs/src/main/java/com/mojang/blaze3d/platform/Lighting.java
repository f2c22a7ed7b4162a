// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Lighting), not Mojang's code.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class Lighting {

    /** setupLevel: the two world lights, seen through the given matrix. */
    public static void m_252756_(Matrix4f matrix) {
        RenderSystem.setShaderLights(matrix.transformDirection(new Vector3f(0.3f, 1.0f, -0.6f)).normalize(),
                matrix.transformDirection(new Vector3f(-0.3f, 1.0f, 0.6f)).normalize());
    }

    private Lighting() {
    }
}
