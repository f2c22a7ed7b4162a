package fr.lorvetix.shadowlod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.lorvetix.shadowlod.core.ObjectCulling;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <b>render @ HEAD</b>: a block entity is not drawn when {@link ObjectCulling#shouldCullBlockEntity}
 * says so, in the main pass and in the shadow pass.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void shadowlod$cullBlockEntity(BlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                           MultiBufferSource buffers, CallbackInfo ci) {
        if (ObjectCulling.shouldCullBlockEntity(blockEntity)) ci.cancel();
    }
}
