package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetix.shadowlod.core.AutoTune;
import fr.lorvetix.shadowlod.core.Settings;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** The mod loads, and its settings are read, with their ranges and defaults. */
class LoadTest {

    @Test
    void loadsWithItsConfigKeysAndListeners() throws Exception {
        Host host = Host.unloaded("shadowlod");
        ModConfig config = ConfigTracker.INSTANCE.configs().get(0);
        assertEquals(ModConfig.Type.CLIENT, config.getType());
        assertEquals("shadowlod-client.toml", config.getFileName());
        assertEquals(List.of("key.shadowlod.toggle", "key.shadowlod.toggle_shadow"),
                host.mc.f_91066_.keyMappings.stream().map(KeyMapping::getName).toList());

        // Before loading, the reads throw; a refresh swallows that.
        assertDoesNotThrow(Settings::refresh);

        host.config("culling.occlusion = true", "culling.safeDistance = 100.0", "distantMobs.impostorResolution = 200");
        Settings.refresh();
        assertTrue(Settings.occlusion);
        assertEquals(16.0, Settings.safeDistanceSq);
        assertEquals(128, Settings.impostorResolution);

        // Auto tune's scale shrinks the block entity and particle limits, not the entity one.
        AutoTune.scale = 0.5f;
        Settings.refresh();
        assertEquals(16 * 16, Settings.maxBlockEntityDistanceSq);
        assertEquals(20 * 20, Settings.maxParticleDistanceSq);
        assertEquals(128 * 128, Settings.maxEntityDistanceSq);

        // Without Embeddium, the F3 lines say that terrain is not culled.
        host.mc.f_91066_.f_92063_ = true;
        host.frames(1);
        assertTrue(host.mc.debugLeft.get(1).endsWith("(no Embeddium: terrain not culled)"), host.mc.debugLeft::toString);
    }
}
