/*
 * Checks the numpad / key that turns the whole mod off and on. While the mod is off, no entity or
 * terrain is culled and exactly one terrain update is scheduled. After the mod is turned back on
 * and a few frames pass, the earlier culling returns.
 */
package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;

import java.util.List;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Numpad / turns the mod off and on. */
class ToggleKeyTest {

    @Test
    void togglesTheModAndAsksForATerrainUpdate() throws Exception {
        Host host = Host.start("culling.occlusion = true", "distances.maxEntityDistance = 50.0", "distantMobs.impostors = false");
        host.wall(24, 8);
        host.sections(-1, 1, 3, 4, -1, 3);
        // `hidden` is behind the wall. `far`, at about 58 blocks, is past the 50-block
        // maxEntityDistance.
        LivingEntity hidden = host.mob(0.5, 64, 40), far = host.mob(30.5, 64, 50), near = host.mob(0.5, 64, 10);
        host.frames(5);
        assertEquals(List.of(near), host.renderer.entities.subList(0, 1));
        assertFalse(host.renderer.entities.contains(hidden) || host.renderer.entities.contains(far));

        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        int updates = sodium.terrainUpdatesScheduled;
        host.press(GLFW.GLFW_KEY_KP_DIVIDE);
        host.frames(1);
        assertFalse(Settings.runtimeToggle);
        assertEquals(List.of("ShadowLOD: OFF"), host.player.actionBar);
        // Turning the mod off schedules exactly one terrain update, so the sections are walked
        // again without culling.
        assertEquals(updates + 1, sodium.terrainUpdatesScheduled);
        assertTrue(host.renderer.entities.containsAll(List.of(near, hidden, far)));
        assertEquals(0, RenderManager.lastEntitiesCulled + RenderManager.lastTerrainCulled);

        host.press(GLFW.GLFW_KEY_KP_DIVIDE);
        host.frames(3);
        assertTrue(Settings.runtimeToggle);
        assertEquals("ShadowLOD: ON", host.player.actionBar.get(1));
        // Three frames after the mod is turned back on, the occlusion data is back and only the
        // near mob is drawn again.
        assertEquals(List.of(near), host.renderer.entities);
    }
}
