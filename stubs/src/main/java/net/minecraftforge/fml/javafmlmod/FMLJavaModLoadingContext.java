// Stand-in for Forge 1.20.1's FML (net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext), not Forge's code.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** The context of the mod being constructed. */
public final class FMLJavaModLoadingContext {

    private final FMLModContainer container;

    private FMLJavaModLoadingContext(FMLModContainer container) {
        this.container = container;
    }

    public static FMLJavaModLoadingContext get() {
        return new FMLJavaModLoadingContext(ModLoadingContext.get().getActiveContainer());
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }
}
