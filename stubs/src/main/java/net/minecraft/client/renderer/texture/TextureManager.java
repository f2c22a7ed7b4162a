// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.TextureManager), not Mojang's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {

    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** register: a texture replacing one of the same name is closed. */
    public void m_118495_(ResourceLocation name, AbstractTexture texture) {
        AbstractTexture old = textures.put(name, texture);
        if (old != null && old != texture) old.close();
    }
}
