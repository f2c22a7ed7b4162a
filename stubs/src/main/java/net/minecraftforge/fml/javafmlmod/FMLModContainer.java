// Stand-in for Forge 1.20.1's FML (net.minecraftforge.fml.javafmlmod.FMLModContainer), not Forge's
// code: holds a mod's event bus and constructs its @Mod class with the loading context set.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public final class FMLModContainer {

    private final String modId;
    private final IEventBus eventBus = new EventBus();

    public FMLModContainer(Class<?> modClass) throws ReflectiveOperationException {
        this.modId = modClass.getAnnotation(Mod.class).value();
        ModLoadingContext.get().setActiveContainer(this);
        try {
            modClass.getConstructor().newInstance();
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
