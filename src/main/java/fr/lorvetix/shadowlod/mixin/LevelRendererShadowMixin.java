package fr.lorvetix.shadowlod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.lorvetix.shadowlod.compat.ShadowCache;
import fr.lorvetix.shadowlod.compat.ShadowCulling;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shadow-cache hooks around the shadow pass.
 *
 * <ol>
 *   <li><b>setupRender @ HEAD</b>: in shadow pass with cache mode {@code USE}, cancel the setup.</li>
 *   <li><b>renderChunkLayer @ HEAD</b>: for the {@code m_110451_} layer, let
 *       {@link ShadowCache#beforeOpaque()} decide whether the cache replaces it; if so, mark the
 *       cache as restored for this frame and cancel. The {@code m_110463_} and {@code m_110457_}
 *       layers are cancelled while the cache is restored.</li>
 *   <li><b>renderChunkLayer @ RETURN</b>: after the {@code m_110457_} layer, let
 *       {@link ShadowCache#afterOpaque()} run.</li>
 * </ol>
 */
@Mixin(value = LevelRenderer.class, priority = 1500)
public abstract class LevelRendererShadowMixin {

    @Inject(method = "setupRender", at = @At("HEAD"), cancellable = true, require = 0)
    private void shadowlod$skipShadowSetup(Camera camera,
                                           Frustum frustum,
                                           boolean hasCapturedFrustum,
                                           boolean spectator,
                                           CallbackInfo ci) {
        // Setup is skipped only in the shadow pass with mode USE. In every other case it runs
        // normally.
        if (ShadowCulling.isShadowPass() && ShadowCache.mode() == ShadowCache.Mode.USE) {
            ci.cancel();
        }
    }

    @Inject(method = "renderChunkLayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void shadowlod$shadowLayerHead(RenderType type,
                                           PoseStack poseStack,
                                           double camX, double camY, double camZ,
                                           Matrix4f projectionMatrix,
                                           CallbackInfo ci) {
        // The main pass is never affected by these hooks.
        if (!ShadowCulling.isShadowPass()) return;
        if (type == RenderType.m_110451_()) {
            // Only this layer can set cacheRestoredThisFrame. The m_110463_ and m_110457_ checks
            // below therefore depend on this layer having been handled earlier in the same shadow
            // pass. If the flag stays true, those two layers keep being skipped.
            if (ShadowCache.beforeOpaque()) {
                ShadowCulling.cacheRestoredThisFrame = true;
                ci.cancel();
            }
        } else if (type == RenderType.m_110463_() || type == RenderType.m_110457_()) {
            // Skip these layers too while the cached state is in use this frame.
            if (ShadowCulling.cacheRestoredThisFrame) ci.cancel();
        }
    }

    /**
     * Not cancellable. It only observes the end of a layer.
     */
    @Inject(method = "renderChunkLayer", at = @At("RETURN"), require = 0)
    private void shadowlod$shadowLayerTail(RenderType type,
                                           PoseStack poseStack,
                                           double camX, double camY, double camZ,
                                           Matrix4f projectionMatrix,
                                           CallbackInfo ci) {
        // Tied to m_110457_ only, so afterOpaque runs at most once per call of that layer in the
        // shadow pass.
        if (ShadowCulling.isShadowPass() && type == RenderType.m_110457_()) {
            ShadowCache.afterOpaque();
        }
    }
}
