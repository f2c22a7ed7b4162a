// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexSorting), not Mojang's code.
package com.mojang.blaze3d.vertex;

/** How translucent quads are ordered. */
public interface VertexSorting {

    /** ORTHOGRAPHIC_Z: back to front along the view axis. */
    VertexSorting f_276633_ = new VertexSorting() { };
}
