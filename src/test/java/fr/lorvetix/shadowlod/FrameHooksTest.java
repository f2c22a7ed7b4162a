/*
 * Runs one frame and checks that frameIndex rose by one and no frame is left running. Limits of
 * 40, 20 and 10 blocks keep only the nearer item of each pair. With every limit at 0, all items
 * are drawn.
 */
package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.lorvetix.shadowlod.core.RenderManager;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** The frame hooks, and distance limits for entities, block entities and particles. */
class FrameHooksTest {

    @Test
    void aFrameRunsTheHooksAndAppliesDistanceLimits() throws Exception {
        Host host = Host.start("distances.maxEntityDistance = 40.0", "distances.maxBlockEntityDistance = 20.0",
                "distances.maxParticleDistance = 10.0", "distantMobs.impostors = false");
        // Measured from the player at (0.5, 64, 0.5): mobs at 29.5 and 49.5 against 40, block
        // entities near 15 and 25 against 20, and particles at about 7.6 and 11.5 against 10.
        LivingEntity near = host.mob(0.5, 64, 30), far = host.mob(0.5, 64, 50);
        BlockEntity beNear = host.blockEntity(0, 64, 15), beFar = host.blockEntity(0, 64, 25);
        Particle pNear = host.particle(0.5, 65, 8), pFar = host.particle(0.5, 65, 12);
        long before = RenderManager.frameIndex();
        host.frames(1);
        assertEquals(before + 1, RenderManager.frameIndex());
        // False once runTick returns, so the frame hooks opened and closed the frame.
        assertFalse(RenderManager.isRunning());
        assertEquals(List.<Entity>of(near), host.renderer.entities);
        assertEquals(List.of(beNear), host.renderer.blockEntities);
        assertEquals(List.of(pNear), host.mc.particleEngine.rendered);

        // 0 means no limit; players are never held to the entity limit.
        host.config("distances.maxEntityDistance = 0.0", "distances.maxBlockEntityDistance = 0.0",
                "distances.maxParticleDistance = 0.0", "distantMobs.impostors = false");
        host.frames(1);
        // Drawn lists keep the order in which items were added to the level.
        assertEquals(List.of(near, far), host.renderer.entities);
        assertEquals(List.of(beNear, beFar), host.renderer.blockEntities);
        assertEquals(List.of(pNear, pFar), host.mc.particleEngine.rendered);
    }
}
