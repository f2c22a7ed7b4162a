// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller), not
// Embeddium's code: a breadth-first walk from the camera's section; every section taken from the
// queue is tested and visited, and only visible ones let the walk go on to their neighbours.
package me.jellysquid.mods.sodium.client.render.chunk.occlusion;

import java.util.ArrayDeque;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

public class OcclusionCuller {

    public interface Visitor {
        void visit(RenderSection section, boolean visible);
    }

    private static final int[][] NEIGHBOURS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private final Map<Long, RenderSection> sections;

    public OcclusionCuller(Map<Long, RenderSection> sections) {
        this.sections = sections;
    }

    /**
     * The useOcclusionCulling flag is ignored; Embeddium's culler uses each section's visibility
     * data to skip neighbours that cannot be seen through it.
     */
    public void findVisible(Visitor visitor, Viewport viewport, float searchDistance, boolean useOcclusionCulling, int frame) {
        ArrayDeque<RenderSection> queue = new ArrayDeque<>();
        RenderSection origin = sections.get(RenderSectionManager.key(
                (int) Math.floor(viewport.x()) >> 4, (int) Math.floor(viewport.y()) >> 4, (int) Math.floor(viewport.z()) >> 4));
        // With no section at the camera, nothing is walked; Embeddium's culler starts from the
        // world's top or bottom row instead.
        if (origin != null) enqueue(queue, origin, frame);
        processQueue(visitor, viewport, searchDistance, frame, queue, sections);
    }

    private static void processQueue(Visitor visitor, Viewport viewport, float searchDistance, int frame,
                                     ArrayDeque<RenderSection> queue, Map<Long, RenderSection> sections) {
        RenderSection section;
        while ((section = queue.poll()) != null) {
            boolean visible = isSectionVisible(section, viewport, searchDistance);
            visitor.visit(section, visible);
            if (!visible) continue;
            for (int[] d : NEIGHBOURS) {
                RenderSection n = sections.get(RenderSectionManager.key(
                        section.getChunkX() + d[0], section.getChunkY() + d[1], section.getChunkZ() + d[2]));
                if (n != null && n.lastVisitedFrame != frame) enqueue(queue, n, frame);
            }
        }
    }

    private static void enqueue(ArrayDeque<RenderSection> queue, RenderSection section, int frame) {
        section.lastVisitedFrame = frame;
        queue.add(section);
    }

    /** Within the search distance, horizontally, and inside the frustum. */
    private static boolean isSectionVisible(RenderSection section, Viewport viewport, float maxDistance) {
        double x = section.getChunkX() << 4, y = section.getChunkY() << 4, z = section.getChunkZ() << 4;
        double dx = Math.max(Math.max(x - viewport.x(), viewport.x() - (x + 16)), 0);
        double dz = Math.max(Math.max(z - viewport.z(), viewport.z() - (z + 16)), 0);
        if (dx * dx + dz * dz > (double) maxDistance * maxDistance) return false;
        return viewport.isBoxVisible(x, y, z, x + 16, y + 16, z + 16);
    }
}
