// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.RenderSection), not Embeddium's code:
// one 16-block section of the world, its content and its pending update.
package me.jellysquid.mods.sodium.client.render.chunk;

public class RenderSection {

    private final int x, y, z;
    /** What the world holds there: any blocks at all, and translucent ones. */
    public boolean hasBlocks = true;
    public boolean translucent;
    /** Geometry uploaded to the GPU by the last finished build. */
    public boolean built;
    public ChunkUpdateType pendingUpdate = ChunkUpdateType.INITIAL_BUILD;
    /** The last walk that queued this section. */
    public int lastVisitedFrame = -1;

    public RenderSection(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getChunkX() {
        return x;
    }

    public int getChunkY() {
        return y;
    }

    public int getChunkZ() {
        return z;
    }

    public ChunkUpdateType getPendingUpdate() {
        return pendingUpdate;
    }

    public boolean containsSortableGeometry() {
        return built && translucent;
    }

    @Override
    public String toString() {
        return "[" + x + "," + y + "," + z + "]";
    }
}
