/*
 * Checks the throttled shadow pass on a test pack. It counts passes over a window of frames,
 * forces a pass with a small move, and checks which entities, block entities and sections reach
 * the shadow pass under the configured distances.
 */
package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import net.irisshaders.iris.shaderpack.properties.ShadowCullState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** The Oculus shadow pass, throttled, and culled by distance and by what the camera can see. */
class ShadowPassTest {

    @Test
    void throttlesThePassAndCullsByShadowDistance() throws Exception {
        // The shadow cache is off so that each frame's pass count reflects real passes rather than
        // restores from the cache.
        Host host = Host.start("shadows.shadowUpdateInterval = 3", "shadows.shadowTerrainDistance = 20.0",
                "shadows.shadowEntityDistance = 16.0", "shadows.shadowBlockEntityDistance = 12.0",
                "shadowCache.shadowCache = false");
        host.sections(-1, 1, 3, 4, -1, 3);
        LivingEntity near = host.mob(0.5, 64, 8), far = host.mob(0.5, 64, 30);
        // Out of view, behind the camera; and high above, where its shadow falls into view.
        LivingEntity behind = host.mob(0.5, 64, -8), above = host.mob(0.5, 90, 10);
        BlockEntity nearChest = host.blockEntity(0, 64, 6), farChest = host.blockEntity(0, 64, 20);
        host.shaderPack("Pack", false, ShadowCullState.DEFAULT);
        host.frames(10);

        int passes = 0;
        for (int i = 0; i < 9; i++) {
            host.frames(1);
            passes += host.renderer.shadowPasses;
        }
        // An interval of 3 over 9 frames gives exactly 3 passes.
        assertEquals(3, passes);
        while (host.renderer.shadowPasses == 0) host.frames(1);
        host.player.setPos(0.5, 64, 1.5);
        host.frames(1);
        assertEquals(1, host.renderer.shadowPasses, "a move past shadowSkipMaxMove forces the pass");

        // The first entry is skipped. The near mob at 8 blocks is within 16, and the mob high
        // above is kept because its shadow falls into view, while the mob at 30 blocks and the one
        // behind the camera are left out.
        assertEquals(List.of(near, above), host.renderer.shadowEntities.subList(1, 3));
        assertFalse(host.renderer.shadowEntities.contains(far) || host.renderer.shadowEntities.contains(behind));
        assertEquals(List.of(nearChest), host.renderer.shadowBlockEntities);
        // The chest at 20 blocks is past the 12-block shadow limit but is still drawn in the main
        // pass.
        assertTrue(host.renderer.blockEntities.contains(farChest));
        List<RenderSection> drawn = SodiumWorldRenderer.instanceNullable().shadowDrawn;
        assertTrue(drawn.stream().anyMatch(s -> s.getChunkZ() == 0));
        // With a terrain distance of 20, chunk z 0 is in the shadow pass and chunk z 3 (blocks 48
        // and beyond) is not.
        assertTrue(drawn.stream().noneMatch(s -> s.getChunkZ() == 3));
    }
}
