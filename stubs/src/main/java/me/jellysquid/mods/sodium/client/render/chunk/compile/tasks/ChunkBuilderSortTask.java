// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderSortTask), not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.compile.tasks;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

/** Re-sorts a section's translucent geometry for the current camera position. */
public record ChunkBuilderSortTask(RenderSection section) {
}
