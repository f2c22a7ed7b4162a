// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.EntityRenderDispatcher), not Mojang's code:
// draws an entity's model as one quad of its texture; with EMF present, EMF decides first whether
// the model animates this frame.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.LoadingModList;

import org.joml.Matrix4f;

import traben.entity_model_features.models.animation.state.EMFState;
import traben.entity_model_features.utils.EMFLODHandler;

public class EntityRenderDispatcher {

    /** getPackedLightCoords: this stand-in's world has no light engine, so everything is fully lit. */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        return LightTexture.f_173040_;
    }

    /** setRenderShadow: the round shadow under entities, which this stand-in does not draw. */
    public void m_114468_(boolean renderShadow) {
    }

    /** render */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yRot, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (LoadingModList.isLoaded("entity_model_features")) {
            EMFState.setEntity(entity);
            boolean skip = EMFLODHandler.isLODSkippingThisFrame(entity.type);
            EMFState.setEntity(null);
            LevelRenderer lr = Minecraft.m_91087_().levelRenderer;
            if (!ShadowRenderer.ACTIVE) (skip ? lr.animationSkipped : lr.animated).add(entity);
        }
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/entity/" + entity.type + ".png")));
        float w = entity.m_20205_() / 2, h = entity.m_20206_();
        float[][] corners = {{-w, 0}, {w, 0}, {w, h}, {-w, h}};
        for (float[] k : corners) {
            vc.m_252986_(pose, (float) x + k[0], (float) y + k[1], (float) z).m_7421_(0, 0)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_5752_();
        }
    }
}
