/*
 * With general.disableWithShaders on and a pack set, checks that the mod leaves the pack alone.
 * The shadow pass runs every frame despite an interval of 3, both mobs stay in the main and shadow
 * lists, keypad divide leaves ShadowRenderer.MODELVIEW unchanged, and the status reads OFF
 * (shaders). Once the pack is cleared, the status reads ON and both mobs drop out.
 */
package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.properties.ShadowCullState;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** With disableWithShaders on, the mod stands aside while a pack is in use. */
class DisableWithShadersTest {

    @Test
    void standsAsideWhileAPackIsInUse() throws Exception {
        Host host = Host.start("general.disableWithShaders = true", "culling.occlusion = true",
                "distances.maxEntityDistance = 30.0", "distantMobs.impostors = false", "shadows.shadowUpdateInterval = 3");
        host.wall(24, 8);
        // The wall spans x -7.5 to 8.5, so behind sits past it at z 40. far, at about 39.9 blocks
        // (20 across, 34.5 ahead), is beyond the 30-block limit.
        LivingEntity behind = host.mob(0.5, 64, 40), far = host.mob(20.5, 64, 35);
        host.shaderPack("Pack", false, ShadowCullState.DEFAULT);
        host.mc.f_91066_.f_92063_ = true;
        int passes = 0;
        for (int i = 0; i < 4; i++) {
            // The frame's sun at 6010, between two of sunStepDegrees' steps.
            host.level.dayTime = 6009;
            host.frames(1);
            passes += host.renderer.shadowPasses;
        }
        assertEquals(4, passes, "the pack's shadow pass is not throttled");
        // A copy, so the later comparison is against this frame's values and not the same object.
        Matrix4f standingAside = new Matrix4f(ShadowRenderer.MODELVIEW);
        assertTrue(host.renderer.entities.containsAll(List.of(behind, far)));
        assertTrue(host.renderer.shadowEntities.containsAll(List.of(behind, far)));
        assertTrue(host.mc.debugLeft.get(1).startsWith("[ShadowLOD] OFF (shaders)"), host.mc.debugLeft::toString);

        // The pack's own sun angle and shadow grid, as with the mod turned off.
        host.press(GLFW.GLFW_KEY_KP_DIVIDE);
        host.level.dayTime = 6009;
        host.frames(1);
        assertEquals(standingAside, ShadowRenderer.MODELVIEW);
        host.press(GLFW.GLFW_KEY_KP_DIVIDE);

        Iris.setShaderPack(null, null);
        host.frames(4);
        // Four frames after the pack is cleared, neither mob is drawn, which is the mod's culling
        // back in effect.
        assertFalse(host.renderer.entities.contains(behind) || host.renderer.entities.contains(far));
        assertTrue(host.mc.debugLeft.get(1).startsWith("[ShadowLOD] ON"));
    }
}
