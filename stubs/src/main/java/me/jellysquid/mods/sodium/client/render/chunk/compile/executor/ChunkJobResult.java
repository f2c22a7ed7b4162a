// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult), not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.compile.executor;

public final class ChunkJobResult<T> {

    private final T output;

    public ChunkJobResult(T output) {
        this.output = output;
    }

    public T unwrap() {
        return output;
    }
}
