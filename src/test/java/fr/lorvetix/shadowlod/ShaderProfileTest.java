/*
 * Checks how shader pack profiles are picked. A pack's reported traits decide the profile unless a
 * config override matches its name. The test then checks how each profile changes the shadow cache
 * status and the shadow culling counters.
 */
package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetix.shadowlod.compat.ShaderProfile;
import fr.lorvetix.shadowlod.compat.ShadowCache;
import fr.lorvetix.shadowlod.compat.ShadowCulling;

import net.irisshaders.iris.shaderpack.properties.ShadowCullState;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Shader pack profiles, detected or forced by the config. */
class ShaderProfileTest {

    @Test
    void detectsSafePacksAndAppliesOverrides() throws Exception {
        Host host = Host.start("shaderPacks.shaderProfileOverrides = [\"offpack=off\", \"oddpack=weird\"]",
                "shadowCache.sunStepDegrees = 5.0");
        host.sections(-1, 1, 3, 4, -1, 3);
        LivingEntity far = host.mob(0.5, 64, 30);

        host.shaderPack("Voxel Pack", true, ShadowCullState.DEFAULT);
        host.frames(2);
        assertEquals(ShaderProfile.Profile.SAFE, ShaderProfile.get());
        assertEquals("disabled (profile SAFE)", ShadowCache.status);
        assertTrue(ShadowCulling.lastTerrainTested > 0);
        // Under SAFE, terrain is still tested but none of it is culled.
        assertEquals(0, ShadowCulling.lastTerrainCulled, "terrain kept");

        host.shaderPack("Reversed Pack", false, ShadowCullState.REVERSED);
        host.frames(1);
        assertEquals("Reversed Pack, SAFE (reversed shadow culling)", ShaderProfile.describe());

        // The lowercase "offpack" override matches the name "OffPack v2" despite the different
        // case and the version suffix.
        host.shaderPack("OffPack v2", false, ShadowCullState.DEFAULT);
        host.frames(1);
        assertEquals(ShaderProfile.Profile.OFF, ShaderProfile.get());
        assertTrue(host.renderer.shadowEntities.contains(far));
        // Under OFF, the mob 30 blocks out is kept in the shadow pass and nothing is culled.
        assertEquals(0, ShadowCulling.lastTerrainCulled + ShadowCulling.lastEntitiesCulled);

        host.shaderPack("OddPack", false, ShadowCullState.DEFAULT);
        host.frames(1);
        assertEquals("OddPack, FULL (standard pack)", ShaderProfile.describe());
    }
}
