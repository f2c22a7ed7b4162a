// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput), not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.compile;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;

/**
 * Holds no mesh data, unlike Embeddium's build output.
 */
public class ChunkBuildOutput {

    public final RenderSection render;
    public final BuiltSectionInfo info;

    public ChunkBuildOutput(RenderSection render, BuiltSectionInfo info) {
        this.render = render;
        this.info = info;
    }
}
