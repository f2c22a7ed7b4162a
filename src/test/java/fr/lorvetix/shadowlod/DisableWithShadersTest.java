package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.properties.ShadowCullState;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Job 16: with disableWithShaders on, the mod stands aside while a pack is in use. */
class DisableWithShadersTest {

    @Test
    void standsAsideWhileAPackIsInUse() throws Exception {
        Host host = Host.start("general.disableWithShaders = true", "culling.occlusion = true",
                "distances.maxEntityDistance = 30.0", "distantMobs.impostors = false");
        host.wall(24, 8);
        LivingEntity behind = host.mob(0.5, 64, 40), far = host.mob(20.5, 64, 35);
        host.shaderPack("Pack", false, ShadowCullState.DEFAULT);
        host.mc.f_91066_.f_92063_ = true;
        host.frames(4);
        assertTrue(host.renderer.entities.containsAll(List.of(behind, far)));
        assertTrue(host.renderer.shadowEntities.containsAll(List.of(behind, far)));
        assertTrue(host.mc.debugLeft.get(1).startsWith("[ShadowLOD] OFF (shaders)"), host.mc.debugLeft::toString);

        Iris.setShaderPack(null, null);
        host.frames(4);
        assertFalse(host.renderer.entities.contains(behind) || host.renderer.entities.contains(far));
        assertTrue(host.mc.debugLeft.get(1).startsWith("[ShadowLOD] ON"));
    }
}
