// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.systems.RenderSystem), not Mojang's code: thin GL calls, and
// the render state the game's shaders would read. Its methods keep their plain names, as in 1.20.1.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;

public final class RenderSystem {

    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f savedProjection = new Matrix4f();
    private static final PoseStack modelViewStack = new PoseStack();
    private static final Matrix4f modelView = new Matrix4f();
    private static final Vector3f[] lights = {new Vector3f(), new Vector3f()};
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static VertexSorting vertexSorting = VertexSorting.f_276633_;

    public static void backupProjectionMatrix() {
        savedProjection.set(projection);
    }

    public static void restoreProjectionMatrix() {
        projection.set(savedProjection);
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
        modelView.set(modelViewStack.m_85850_().m_252922_());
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
        projection.set(matrix);
        vertexSorting = sorting;
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        lights[0].set(light0);
        lights[1].set(light1);
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    private RenderSystem() {
    }
}
