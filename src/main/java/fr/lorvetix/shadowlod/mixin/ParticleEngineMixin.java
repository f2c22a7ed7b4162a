package fr.lorvetix.shadowlod.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.lorvetix.shadowlod.core.ObjectCulling;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Forge's {@code ParticleEngine.render(..., Frustum)}: each {@code Particle.m_5744_} call is
 * redirected, and the particle is drawn only when {@link ObjectCulling#shouldCullParticle} is false.
 *
 * <p>The method is added by Forge, so its name is not remapped; the particle's render call is.
 */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {

    @Redirect(method = "render", remap = false, require = 0,
              at = @At(value = "INVOKE", remap = true,
                       target = "Lnet/minecraft/client/particle/Particle;render(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/client/Camera;F)V"))
    private void shadowlod$renderParticle(Particle particle, VertexConsumer consumer, Camera camera, float partialTick) {
        if (!ObjectCulling.shouldCullParticle(particle)) particle.m_5744_(consumer, camera, partialTick);
    }
}
