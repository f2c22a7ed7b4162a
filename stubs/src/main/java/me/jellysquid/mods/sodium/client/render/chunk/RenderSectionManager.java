// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager), not Embeddium's
// code: the sections of the level, the visibility walk, chunk builds and their uploads.
package me.jellysquid.mods.sodium.client.render.chunk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderSortTask;
import me.jellysquid.mods.sodium.client.render.chunk.lists.VisibleChunkCollector;
import me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

public class RenderSectionManager {

    private final ConcurrentLinkedDeque<ChunkJobResult<ChunkBuildOutput>> buildResults = new ConcurrentLinkedDeque<>();
    private final ChunkBuilder builder = new ChunkBuilder(buildResults);
    private final Map<Long, RenderSection> sections = new HashMap<>();
    private final OcclusionCuller occlusionCuller = new OcclusionCuller(sections);
    private final ArrayDeque<RenderSection> rebuildQueue = new ArrayDeque<>();

    /** What the last walk of each pass gave. */
    public VisibleChunkCollector lastWalk = new VisibleChunkCollector();
    public VisibleChunkCollector lastShadowWalk = new VisibleChunkCollector();
    /** Per frame: results uploaded, builds started, sort tasks made. */
    public int uploads;
    public int builds;
    public final List<ChunkBuilderSortTask> sortTasks = new ArrayList<>();

    public static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) y & 0xFFFFF) << 22 | ((long) z & 0x3FFFFF);
    }

    public RenderSection onSectionAdded(int x, int y, int z) {
        RenderSection s = new RenderSection(x, y, z);
        sections.put(key(x, y, z), s);
        return s;
    }

    public void onSectionRemoved(int x, int y, int z) {
        sections.remove(key(x, y, z));
    }

    /** The visibility walk; in the main pass it also queues rebuilds and sorts visible translucent sections. */
    public void update(Viewport viewport, float searchDistance, int frame, boolean shadowPass) {
        VisibleChunkCollector collector = new VisibleChunkCollector();
        occlusionCuller.findVisible(collector, viewport, searchDistance, true, frame);
        if (shadowPass) {
            lastShadowWalk = collector;
            return;
        }
        lastWalk = collector;
        rebuildQueue.clear();
        rebuildQueue.addAll(collector.rebuilds);
        sortTasks.clear();
        for (RenderSection s : collector.visible) {
            if (!s.containsSortableGeometry()) continue;
            ChunkBuilderSortTask task = createSortTask(s, frame);
            if (task != null) sortTasks.add(task);
        }
    }

    /** Applies finished builds to their sections. */
    public void uploadChunks() {
        ArrayList<ChunkBuildOutput> results = collectChunkBuildResults();
        // Only sets built from the build's emptiness; Embeddium uploads the built meshes to GPU
        // buffers here.
        for (ChunkBuildOutput out : results) out.render.built = !out.info.empty();
        uploads = results.size();
    }

    private ArrayList<ChunkBuildOutput> collectChunkBuildResults() {
        ArrayList<ChunkBuildOutput> results = new ArrayList<>();
        ChunkJobResult<ChunkBuildOutput> r;
        while ((r = buildResults.poll()) != null) results.add(r.unwrap());
        return results;
    }

    /** Starts builds for queued sections, as many as the builder's budget allows. */
    public void updateChunks(boolean updateImmediately) {
        int budget = builder.getSchedulingBudget();
        builds = 0;
        RenderSection s;
        while (builds < budget && (s = rebuildQueue.poll()) != null) {
            if (s.pendingUpdate == null) continue;
            s.pendingUpdate = null;
            // Builds on this thread, so each result is queued at once and shrinks the budget
            // before the next loop test; Embeddium hands the job to worker threads.
            builder.build(s);
            builds++;
        }
    }

    public ChunkBuilderSortTask createSortTask(RenderSection section, int frame) {
        return new ChunkBuilderSortTask(section);
    }
}
