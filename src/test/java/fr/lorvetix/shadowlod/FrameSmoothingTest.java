package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

import org.junit.jupiter.api.Test;

/** Job 9: Embeddium's uploads, builds and sorts, within budgets that tighten after a slow frame. */
class FrameSmoothingTest {

    @Test
    void budgetsUploadsAndBuildsAndLimitsSorts() throws Exception {
        Host host = Host.start("frameSmoothing.maxUploadsPerFrame = 2", "frameSmoothing.spikeUploadsPerFrame = 1",
                "frameSmoothing.spikeSchedulingBudget = 1", "frameSmoothing.spikeCooldownFrames = 3",
                "frameSmoothing.spikeMinMs = 100.0", "frameSmoothing.spikeFactor = 2.0",
                "distances.translucentSortDistance = 24.0");
        host.frames(5);
        host.sections(-2, 2, 2, 5, -1, 3);
        RenderSectionManager sections = host.sections();
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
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
}
