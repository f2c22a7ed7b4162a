// Stand-in for Minecraft 1.20.1 (net.minecraft.resources.ResourceLocation), not Mojang's code.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
