// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType), not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk;

public enum ChunkUpdateType {
    INITIAL_BUILD, REBUILD, IMPORTANT_REBUILD, IMPORTANT_SORT
}
