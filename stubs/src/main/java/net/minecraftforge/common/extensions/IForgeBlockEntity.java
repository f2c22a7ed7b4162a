// Stand-in for Forge 1.20.1's block entity extension (net.minecraftforge.common.extensions), not Forge's code.
package net.minecraftforge.common.extensions;

import net.minecraft.world.phys.AABB;

public interface IForgeBlockEntity {

    /** The box a block entity returns when it must never be culled. */
    AABB INFINITE_EXTENT_AABB = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    AABB getRenderBoundingBox();
}
