package fr.lorvetix.shadowlod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.lorvetix.shadowlod.core.Impostors;
import fr.lorvetix.shadowlod.core.ObjectCulling;
import fr.lorvetix.shadowlod.core.RenderManager;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame hooks of the level renderer.
 *
 * <ol>
 *   <li><b>renderLevel @ HEAD</b>: {@link RenderManager#beginFrame} with this frame's matrices and
 *       camera.</li>
 *   <li><b>renderLevel @ RETURN</b>: {@link Impostors#processCaptures()}, then
 *       {@link RenderManager#endFrame()}.</li>
 *   <li><b>renderChunkLayer @ RETURN</b>: after the {@code m_110463_} layer, the last opaque one,
 *       {@link RenderManager#afterOpaqueTerrain()}.</li>
 *   <li><b>renderEntity @ HEAD</b>: cancelled when {@link ObjectCulling#shouldCullEntity} says so.</li>
 * </ol>
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
    private void shadowlod$beginFrame(PoseStack poseStack, float partialTick, long finishNanoTime,
                                      boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                                      LightTexture lightTexture, Matrix4f projectionMatrix, CallbackInfo ci) {
        RenderManager.beginFrame(poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(),
                partialTick, projectionMatrix, camera);
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void shadowlod$endFrame(PoseStack poseStack, float partialTick, long finishNanoTime,
                                    boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                                    LightTexture lightTexture, Matrix4f projectionMatrix, CallbackInfo ci) {
        // Captures run while the frame is still open, so they see this frame's camera.
        Impostors.processCaptures();
        RenderManager.endFrame();
    }

    @Inject(method = "renderChunkLayer", at = @At("RETURN"), require = 0)
    private void shadowlod$afterOpaque(RenderType type, PoseStack poseStack,
                                       double camX, double camY, double camZ,
                                       Matrix4f projectionMatrix, CallbackInfo ci) {
        // afterOpaqueTerrain itself stands aside in the shadow pass.
        if (type == RenderType.m_110463_()) RenderManager.afterOpaqueTerrain();
    }

    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true, require = 0)
    private void shadowlod$cullEntity(Entity entity, double camX, double camY, double camZ, float partialTick,
                                      PoseStack poseStack, MultiBufferSource buffers, CallbackInfo ci) {
        if (ObjectCulling.shouldCullEntity(entity, camX, camY, camZ)) ci.cancel();
    }
}
