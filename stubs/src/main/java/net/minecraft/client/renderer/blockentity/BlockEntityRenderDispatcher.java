// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher), not Mojang's
// code: records each block entity it draws, per pass.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {

    /** render */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        // Draws nothing, unlike Minecraft, which finds the block entity's renderer and draws it.
        LevelRenderer lr = Minecraft.m_91087_().levelRenderer;
        (ShadowRenderer.ACTIVE ? lr.shadowBlockEntities : lr.blockEntities).add(blockEntity);
    }
}
