package fr.lorvetix.shadowlod;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod entry point Forge constructs: registers the client config and the client wiring.
 */
@Mod("shadowlod")
public final class ShadowLOD {

    public static final Logger LOG = LoggerFactory.getLogger(ShadowLOD.class);

    public ShadowLOD() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, LodConfig.SPEC);
        ShadowLODClient.init(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
