// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexConsumer), not Mojang's code.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** One vertex at a time, each attribute in turn, then endVertex. */
public interface VertexConsumer {

    /** vertex, transformed by the matrix */
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    /** color */
    VertexConsumer m_85950_(float r, float g, float b, float a);

    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords */
    VertexConsumer m_86008_(int overlay);

    /** uv2: packed light */
    VertexConsumer m_85969_(int light);

    /** normal, transformed by the matrix */
    VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z);

    /** endVertex */
    void m_5752_();
}
