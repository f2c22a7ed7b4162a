// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.systems.RenderSystem), not Mojang's code: thin GL calls; the
// render state the game's shaders would read is not kept, as nothing here reads it. Its methods keep
// their plain names, as in 1.20.1.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;

public final class RenderSystem {

    private static final PoseStack modelViewStack = new PoseStack();

    public static void backupProjectionMatrix() {
    }

    public static void restoreProjectionMatrix() {
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
    }

    public static void enableDepthTest() {
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean write) {
        GL11C.glDepthMask(write);
    }

    public static void clearColor(float r, float g, float b, float a) {
        GL11C.glClearColor(r, g, b, a);
    }

    public static void clear(int mask, boolean checkError) {
        GL11C.glClear(mask);
        if (checkError) GL11C.glGetError();
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    private RenderSystem() {
    }
}
