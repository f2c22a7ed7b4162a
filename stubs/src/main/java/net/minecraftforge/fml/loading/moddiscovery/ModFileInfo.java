// Stand-in for Forge 1.20.1's FML (net.minecraftforge.fml.loading.moddiscovery.ModFileInfo), not Forge's code.
package net.minecraftforge.fml.loading.moddiscovery;

/** A present mod's file. */
public record ModFileInfo() {
}
