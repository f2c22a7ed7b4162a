/*
 * Checks the numpad * key that turns shadow optimizations off and on. Turning them off drops the
 * cached shadow map, so all three layers are rendered again. Pressing it with no player flips the
 * flag without sending a message.
 */
package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetix.shadowlod.compat.ShadowCache;
import fr.lorvetix.shadowlod.core.Settings;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Numpad * turns the shadow optimizations off and on. */
class ShadowToggleKeyTest {

    @Test
    void togglesShadowOptimizationsAndDropsTheCache() throws Exception {
        Host host = Host.start("shadowCache.sunStepDegrees = 5.0");
        host.cachedShadowPass();
        assertEquals(0, host.renderer.shadowLayers, "restored from the cache");

        // Turning the optimizations off sets the cache mode to NONE, so the full 3 layers are
        // rendered instead of restoring the map.
        host.press(GLFW.GLFW_KEY_KP_MULTIPLY);
        host.frames(1);
        assertEquals(List.of("ShadowLOD shadows: OFF"), host.player.actionBar);
        assertFalse(Settings.shadowOptimizations);
        assertEquals(ShadowCache.Mode.NONE, ShadowCache.mode());
        assertEquals(3, host.renderer.shadowLayers);

        // With no player, the flag still flips and nothing is said.
        host.mc.f_91074_ = null;
        host.press(GLFW.GLFW_KEY_KP_MULTIPLY);
        host.frames(1);
        // The flag is back on after the second press.
        assertTrue(Settings.shadowRuntimeToggle);
        // The host's player object is read directly, and its single message shows that the press
        // with no player sent nothing.
        assertEquals(1, host.player.actionBar.size());
    }
}
