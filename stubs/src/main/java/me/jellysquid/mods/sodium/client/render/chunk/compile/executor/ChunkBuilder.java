// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder), not
// Embeddium's code: builds on the calling thread, and its budget shrinks while finished results
// wait to be uploaded.
package me.jellysquid.mods.sodium.client.render.chunk.compile.executor;

import java.util.Queue;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;

public class ChunkBuilder {

    /** Builds each of Embeddium's two workers may have in flight. */
    private static final int PER_WORKER = 3;
    private static final int WORKERS = 2;

    private final Queue<ChunkJobResult<ChunkBuildOutput>> results;

    public ChunkBuilder(Queue<ChunkJobResult<ChunkBuildOutput>> results) {
        this.results = results;
    }

    /** How many new builds may start now. */
    public int getSchedulingBudget() {
        return Math.max(0, WORKERS * PER_WORKER - results.size());
    }

    public void build(RenderSection section) {
        results.add(new ChunkJobResult<>(new ChunkBuildOutput(section, new BuiltSectionInfo(!section.hasBlocks))));
    }
}
