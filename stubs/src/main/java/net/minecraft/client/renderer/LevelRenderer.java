// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.LevelRenderer), not Mojang's code: one level frame
// in the game's order, with the parts Embeddium and Oculus take over, and a record of what each pass
// drew. Members the mod's mixins target carry their SRG names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.LoadingModList;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;

public class LevelRenderer {

    private final Minecraft mc;
    /** Embeddium's renderer, made with the level renderer when Embeddium is present. */
    private final SodiumWorldRenderer sodium;

    // What the last frame drew, per pass.
    public final List<Entity> entities = new ArrayList<>();
    public final List<Entity> shadowEntities = new ArrayList<>();
    public final List<BlockEntity> blockEntities = new ArrayList<>();
    public final List<BlockEntity> shadowBlockEntities = new ArrayList<>();
    /** Entities whose model animated, or skipped its animation, in the main pass. */
    public final List<Entity> animated = new ArrayList<>();
    public final List<Entity> animationSkipped = new ArrayList<>();
    public int shadowPasses;
    public int shadowSetups;
    public int shadowLayers;

    public LevelRenderer(Minecraft mc) {
        this.mc = mc;
        this.sodium = LoadingModList.isLoaded("embeddium") ? new SodiumWorldRenderer() : null;
    }

    /** renderLevel */
    public void m_109599_(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
                          Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        for (List<?> l : List.of(entities, shadowEntities, blockEntities, shadowBlockEntities, animated, animationSkipped)) l.clear();
        shadowPasses = shadowSetups = shadowLayers = 0;
        if (sodium != null) sodium.clearDrawn();
        mc.m_91269_().m_110104_().drawn.clear();

        ClientLevel level = mc.f_91073_;
        Vec3 c = camera.m_90583_();
        double x = c.f_82479_, y = c.f_82480_, z = c.f_82481_;
        // Oculus draws the shadow map first.
        IrisRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        if (pipeline != null) pipeline.renderShadows(this, camera);

        Frustum frustum = new Frustum(poseStack.m_85850_().m_252922_(), projection);
        frustum.prepare(x, y, z);
        m_194338_(camera, frustum, false, false);
        m_172993_(RenderType.m_110451_(), poseStack, x, y, z, projection);
        m_172993_(RenderType.m_110457_(), poseStack, x, y, z, projection);
        m_172993_(RenderType.m_110463_(), poseStack, x, y, z, projection);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (Entity e : level.entities) {
            // The camera entity is always skipped here; the game still draws it when the camera is
            // detached, as in third person, or when the entity is sleeping.
            if (e == mc.m_91288_() || !e.m_6783_(e.m_20275_(x, y, z)) || !frustum.isVisible(e.m_6921_())) continue;
            m_109517_(e, x, y, z, partialTick, poseStack, buffers);
        }
        for (BlockEntity be : level.blockEntities) {
            if (frustum.isVisible(be.getRenderBoundingBox())) mc.blockEntityRenderDispatcher.m_112267_(be, partialTick, poseStack, buffers);
        }
        mc.particleEngine.render(poseStack, buffers, lightTexture, camera, partialTick, frustum);
        // The game's renderLevel also draws the sky, translucent terrain, the block outline,
        // clouds and weather, which this frame leaves out.
        buffers.m_109911_();
    }

    /** setupRender: Embeddium's visibility walk and chunk work. */
    public void m_194338_(Camera camera, Frustum frustum, boolean hasCapturedFrustum, boolean spectator) {
        if (ShadowRenderer.ACTIVE) shadowSetups++;
        // Without Embeddium this returns at once, where the game's setupRender runs its own
        // section culling and chunk rebuilds.
        if (sodium == null) return;
        float distance = 16.0f * (ShadowRenderer.ACTIVE ? ShadowRenderer.renderDistance : mc.f_91066_.renderDistance);
        sodium.setupTerrain(camera, new Viewport(frustum), distance, ShadowRenderer.ACTIVE);
    }

    /** renderChunkLayer: the solid layer writes the terrain's depth; Embeddium draws its sections. */
    public void m_172993_(RenderType type, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f projection) {
        if (ShadowRenderer.ACTIVE) shadowLayers++;
        boolean solid = type == RenderType.m_110451_();
        // Without Embeddium the solid layer here only writes terrain depth, as one scissored depth
        // clear per box, and the other layers draw nothing; the game draws compiled chunk meshes
        // for every layer.
        if (solid && mc.f_91073_ != null) {
            drawDepth(mc.f_91073_.terrain, new Matrix4f(projection).mul(poseStack.m_85850_().m_252922_()), camX, camY, camZ);
        }
        if (sodium != null) sodium.drawChunkLayer(solid, ShadowRenderer.ACTIVE);
    }

    /** renderEntity */
    public void m_109517_(Entity entity, double camX, double camY, double camZ, float partialTick,
                          PoseStack poseStack, MultiBufferSource buffers) {
        (ShadowRenderer.ACTIVE ? shadowEntities : entities).add(entity);
        Vec3 p = entity.m_20318_(partialTick);
        mc.m_91290_().m_114384_(entity, p.f_82479_ - camX, p.f_82480_ - camY, p.f_82481_ - camZ,
                entity.m_5675_(partialTick), partialTick, poseStack, buffers, mc.m_91290_().m_114394_(entity, partialTick));
    }

    /**
     * Writes each box's depth over the screen rectangle it covers, at its nearest point, nearest box
     * last: exact for faces square to the view. Boxes reaching behind the eye are left out.
     */
    private static void drawDepth(List<AABB> boxes, Matrix4f viewProjection, double camX, double camY, double camZ) {
        int[] viewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        List<float[]> rects = new ArrayList<>();
        for (AABB b : boxes) {
            float x0 = 1, y0 = 1, x1 = -1, y1 = -1, depth = 1;
            boolean behind = false;
            for (int i = 0; i < 8; i++) {
                Vector4f v = viewProjection.transform(new Vector4f(
                        (float) (((i & 1) == 0 ? b.f_82288_ : b.f_82291_) - camX),
                        (float) (((i & 2) == 0 ? b.f_82289_ : b.f_82292_) - camY),
                        (float) (((i & 4) == 0 ? b.f_82290_ : b.f_82293_) - camZ), 1));
                if (v.w <= 0) {
                    behind = true;
                    break;
                }
                x0 = Math.min(x0, v.x / v.w);
                x1 = Math.max(x1, v.x / v.w);
                y0 = Math.min(y0, v.y / v.w);
                y1 = Math.max(y1, v.y / v.w);
                depth = Math.min(depth, v.z / v.w * 0.5f + 0.5f);
            }
            if (!behind && x0 < 1 && y0 < 1 && x1 > -1 && y1 > -1 && depth < 1) {
                rects.add(new float[]{Math.max(x0, -1), Math.max(y0, -1), Math.min(x1, 1), Math.min(y1, 1), Math.max(depth, 0)});
            }
        }
        rects.sort(Comparator.comparingDouble((float[] r) -> r[4]).reversed());
        GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        GL11C.glDepthMask(true);
        for (float[] r : rects) {
            int px0 = viewport[0] + Math.round((r[0] + 1) / 2 * viewport[2]);
            int py0 = viewport[1] + Math.round((r[1] + 1) / 2 * viewport[3]);
            int px1 = viewport[0] + Math.round((r[2] + 1) / 2 * viewport[2]);
            int py1 = viewport[1] + Math.round((r[3] + 1) / 2 * viewport[3]);
            GL11C.glScissor(px0, py0, px1 - px0, py1 - py0);
            GL11C.glClearDepth(r[4]);
            GL11C.glClear(GL11C.GL_DEPTH_BUFFER_BIT);
        }
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        GL11C.glClearDepth(1);
    }
}
