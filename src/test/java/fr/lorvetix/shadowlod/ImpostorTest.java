package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetix.shadowlod.core.Impostors;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Mobs beyond impostorDistance (32) drawn as pictures, within the mod's render-distance ceiling. */
class ImpostorTest {

    private static int atlasVertices(Host host) {
        return host.mc.m_91269_().m_110104_().drawn.getOrDefault(RenderType.m_110458_(Impostors.ATLAS), 0);
    }

    @Test
    void capturesThenDrawsOneQuadInsteadOfTheMob() throws Exception {
        Host host = Host.start();
        // A small mob 40 blocks away: past the game's own reach for its size (32 blocks), inside
        // maxEntityDistance (128).
        LivingEntity far = host.add(new LivingEntity("bat", host.level, 0.4f, 0.7f) { }, 0.5, 64, 40);
        LivingEntity vehicle = host.mob(-9.5, 64, 50), rider = host.mob(-9.5, 65, 50);
        rider.startRiding(vehicle);
        host.mc.f_91066_.f_92063_ = true;

        host.frames(1);
        assertTrue(host.renderer.entities.contains(far));
        assertEquals(1, Impostors.lastCaptured);
        assertEquals(0, atlasVertices(host));

        host.frames(1);
        assertFalse(host.renderer.entities.contains(far));
        assertEquals(4, atlasVertices(host));
        assertEquals(0, Impostors.lastCaptured);
        assertTrue(host.mc.debugLeft.contains("[ShadowLOD] distant mobs: 1 pictures, 0 updated"), host.mc.debugLeft::toString);
        assertTrue(host.renderer.entities.containsAll(List.of(vehicle, rider)));

        // A turn past impostorMaxAngle (20°) takes a new picture.
        host.player.yRot = 25;
        host.frames(1);
        assertEquals(1, Impostors.lastCaptured);

        // With the mod off, the game's own reach leaves the small mob out.
        host.press(GLFW.GLFW_KEY_KP_DIVIDE);
        host.frames(1);
        assertFalse(host.renderer.entities.contains(far));
        assertEquals(0, atlasVertices(host));
    }
}
