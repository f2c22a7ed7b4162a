// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexSorting), not Mojang's code.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** How translucent quads are ordered: by this key, ascending. */
public interface VertexSorting {

    /** ORTHOGRAPHIC_Z: back to front along the view axis. */
    VertexSorting f_276633_ = centroid -> -centroid.z();

    float key(Vector3f centroid);
}
