// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo), not Embeddium's
// code: what a build produced for a section, empty when it has no blocks.
package me.jellysquid.mods.sodium.client.render.chunk.data;

public record BuiltSectionInfo(boolean empty) {
}
