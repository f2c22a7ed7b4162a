// Stand-in for Forge 1.20.1's FML (net.minecraftforge.fml.ModLoadingContext), not Forge's code.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;

public final class ModLoadingContext {

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private FMLModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public FMLModContainer getActiveContainer() {
        return active;
    }

    public void setActiveContainer(FMLModContainer container) {
        active = container;
    }

    /** Tracks the spec under the active mod's file name until the host loads configs of that type. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ConfigTracker.INSTANCE.track(new ModConfig(type, spec, active.getModId()));
    }
}
