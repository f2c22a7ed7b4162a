package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

import org.junit.jupiter.api.Test;

/** Embeddium's uploads, builds and sorts, within budgets that tighten after a slow frame. */
class FrameSmoothingTest {

    @Test
    void budgetsUploadsAndBuildsAndLimitsSorts() throws Exception {
        Host host = Host.start("frameSmoothing.maxUploadsPerFrame = 4", "frameSmoothing.spikeUploadsPerFrame = 2",
                "frameSmoothing.spikeSchedulingBudget = 1", "frameSmoothing.spikeCooldownFrames = 3",
                "frameSmoothing.spikeMinMs = 100.0", "frameSmoothing.spikeFactor = 2.0",
                "distances.translucentSortDistance = 24.0");
        host.frames(5);
        host.sections(-2, 2, 2, 5, -1, 3);
        RenderSectionManager sections = host.sections();
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
        host.frames(3);
        assertEquals(4, sections.uploads);

        // A slow frame: for it and the next two, two uploads and one new build each, where
        // Embeddium's own budget, what its workers have room for, allows 2 to 4.
        Thread.sleep(180);
        for (int i = 0; i < 3; i++) {
            host.frames(1);
            assertEquals(2, sections.uploads);
            assertEquals(1, sections.builds);
        }
        host.frames(1);
        assertTrue(sections.builds > 1, "Embeddium's own budget again");
        // A frame of 250 ms or more is left out: no spike.
        Thread.sleep(300);
        host.frames(1);
        assertEquals(4, sections.uploads);

        // Once built, only the near translucent section is re-sorted.
        RenderSection near = sections.onSectionAdded(0, 4, 0), far = sections.onSectionAdded(0, 4, 3);
        near.translucent = far.translucent = true;
        host.frames(40);
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
        host.frames(1);
        assertEquals(List.of(near), sections.sortTasks.stream().map(t -> t.section()).toList());
    }
}
