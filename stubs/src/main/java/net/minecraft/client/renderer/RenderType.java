// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.RenderType), not Mojang's code: named render
// types, one instance each, as the game compares them by identity.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name, while Minecraft's RenderType also carries a vertex format, draw mode and
 * render state.
 */
public final class RenderType {

    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = new HashMap<>();

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    /** solid */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** cutoutMipped */
    public static RenderType m_110457_() {
        return CUTOUT_MIPPED;
    }

    /** cutout */
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    /** entityCutoutNoCull(texture) */
    public static RenderType m_110458_(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, t -> new RenderType("entity_cutout_no_cull[" + t + "]"));
    }

    @Override
    public String toString() {
        return name;
    }
}
