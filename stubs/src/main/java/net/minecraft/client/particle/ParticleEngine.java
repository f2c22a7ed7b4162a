// Stand-in for Minecraft 1.20.1 (net.minecraft.client.particle.ParticleEngine), not Mojang's code: draws the live
// particles inside the frustum, through Forge's render(..., Frustum).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {

    private static final RenderType PARTICLES = RenderType.m_110458_(new ResourceLocation("minecraft", "textures/atlas/particles.png"));

    public final List<Particle> particles = new ArrayList<>();
    /** The particles that emitted their quad in the last render call. */
    public final List<Particle> rendered = new ArrayList<>();

    /** Forge's render, with the frustum the level is drawn with. */
    public void render(PoseStack poseStack, MultiBufferSource.BufferSource buffers, LightTexture lightTexture,
                       Camera camera, float partialTick, Frustum frustum) {
        rendered.clear();
        BufferBuilder consumer = (BufferBuilder) buffers.m_6299_(PARTICLES);
        for (Particle p : particles) {
            if (frustum != null && p.shouldCull() && !frustum.isVisible(p.m_107277_())) continue;
            int before = consumer.pending.getOrDefault(PARTICLES, 0);
            p.m_5744_(consumer, camera, partialTick);
            if (consumer.pending.getOrDefault(PARTICLES, 0) > before) rendered.add(p);
        }
        buffers.m_109911_();
    }
}
