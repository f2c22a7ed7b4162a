package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import net.irisshaders.iris.shaderpack.properties.ShadowCullState;

import org.junit.jupiter.api.Test;

/** Job 9: Embeddium's uploads, builds and sorts, and the shadow cache told of changed sections. */
class FrameSmoothingTest {

    @Test
    void budgetsUploadsAndBuildsAndLimitsSorts() throws Exception {
        Host host = Host.start("frameSmoothing.maxUploadsPerFrame = 2", "frameSmoothing.spikeUploadsPerFrame = 1",
                "frameSmoothing.spikeSchedulingBudget = 1", "frameSmoothing.spikeCooldownFrames = 3",
                "frameSmoothing.spikeMinMs = 100.0", "frameSmoothing.spikeFactor = 2.0",
                "distances.translucentSortDistance = 24.0");
        host.sections(-2, 2, 2, 5, -1, 3);
        RenderSectionManager sections = host.sections();
        host.frames(3);
        assertEquals(2, sections.uploads);
        assertTrue(sections.queuedResults() > 0);

        // A slow frame: for it and the next two, one upload and one new build each.
        Thread.sleep(180);
        for (int i = 0; i < 3; i++) {
            host.frames(1);
            assertEquals(1, sections.uploads);
            assertTrue(sections.builds <= 1);
        }
        host.frames(1);
        assertEquals(2, sections.uploads);
        // A frame of 250 ms or more is left out: no spike.
        Thread.sleep(300);
        host.frames(1);
        assertEquals(2, sections.uploads);

        // Once built, only the near translucent section is re-sorted.
        RenderSection near = sections.onSectionAdded(0, 4, 0), far = sections.onSectionAdded(0, 4, 3);
        near.translucent = far.translucent = true;
        host.frames(40);
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
        host.frames(1);
        assertEquals(List.of(near), sections.sortTasks.stream().map(t -> t.section()).toList());
    }

    @Test
    void rebuiltOrRemovedSectionsDirtyTheShadowCache() throws Exception {
        Host host = Host.start("shadowCache.sunStepDegrees = 5.0");
        host.sections(-1, 1, 3, 4, -1, 2);
        host.shaderPack("Pack", false, ShadowCullState.DEFAULT);
        host.frames(20);
        assertEquals(0, shadowLayers(host, 3), "restored from the cache");

        host.sections().onSectionAdded(0, 3, 1).pendingUpdate = ChunkUpdateType.REBUILD;
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
        assertTrue(shadowLayers(host, 3) > 0);
        host.frames(10);
        assertEquals(0, shadowLayers(host, 3), "restored from the cache");

        host.sections().onSectionRemoved(1, 3, 2);
        assertTrue(shadowLayers(host, 3) > 0);
    }

    private static int shadowLayers(Host host, int frames) {
        int layers = 0;
        for (int i = 0; i < frames; i++) {
            host.frames(1);
            layers += host.renderer.shadowLayers;
        }
        return layers;
    }
}
