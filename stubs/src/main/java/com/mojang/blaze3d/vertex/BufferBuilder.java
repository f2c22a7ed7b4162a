// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.BufferBuilder), not Mojang's code: it keeps no vertex
// data, only how many vertices each render type received.
package com.mojang.blaze3d.vertex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {

    /** Vertices received since the last flush, per render type. */
    public final Map<RenderType, Integer> pending = new HashMap<>();
    private RenderType type;

    public BufferBuilder(int capacity) {
    }

    public void begin(RenderType type) {
        this.type = type;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        pending.merge(type, 1, Integer::sum);
    }
}
