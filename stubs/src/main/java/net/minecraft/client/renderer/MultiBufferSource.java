// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.MultiBufferSource), not Mojang's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {

    /** immediate */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** Batches vertices per render type and draws them at endBatch; here, it counts what was drawn. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;
        /** Vertices drawn per render type since the host last cleared this. */
        public final Map<RenderType, Integer> drawn = new HashMap<>();

        BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            builder.begin(type);
            return builder;
        }

        /** endBatch */
        public void m_109911_() {
            builder.pending.forEach((type, n) -> drawn.merge(type, n, Integer::sum));
            builder.pending.clear();
        }
    }
}
