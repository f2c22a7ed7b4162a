// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.lists.VisibleChunkCollector), not
// Embeddium's code: gathers the sections to draw and those waiting for a build.
package me.jellysquid.mods.sodium.client.render.chunk.lists;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;

public class VisibleChunkCollector implements OcclusionCuller.Visitor {

    public final List<RenderSection> visited = new ArrayList<>();
    public final List<RenderSection> visible = new ArrayList<>();
    public final List<RenderSection> rebuilds = new ArrayList<>();

    @Override
    public void visit(RenderSection section, boolean visible) {
        visited.add(section);
        if (visible && section.built) this.visible.add(section);
        if (section.getPendingUpdate() != null) rebuilds.add(section);
    }
}
