// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.shadows.ShadowRenderer), not Oculus's code: the shadow pass,
// which draws the level's terrain, entities and block entities from the sun into the pack's shadow
// targets before the main pass.
package net.irisshaders.iris.shadows;

import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.shaderpack.properties.ShadowCullState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class ShadowRenderer {

    /** True while the shadow pass runs. */
    public static boolean ACTIVE;
    /** The shadow camera of the current pass: camera-relative world to light space. */
    public static Matrix4f MODELVIEW = new Matrix4f();
    /** The pack's shadow distance, in chunks. */
    public static int renderDistance;

    private final boolean packHasVoxelization;
    private final ShadowCullState packCullingState;
    private final float sunPathRotation;
    private final float intervalSize;
    private final ShadowRenderTargets targets;

    public ShadowRenderer(boolean voxelization, ShadowCullState cullingState, float sunPathRotation, float intervalSize,
                          int distanceChunks, int resolution, int colorTextures) {
        this.packHasVoxelization = voxelization;
        this.packCullingState = cullingState;
        this.sunPathRotation = sunPathRotation;
        this.intervalSize = intervalSize;
        this.targets = new ShadowRenderTargets(resolution, colorTextures);
        renderDistance = distanceChunks;
    }

    public ShadowRenderTargets targets() {
        return targets;
    }

    public void renderShadows(LevelRenderer levelRenderer, Camera camera) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        Vec3 c = camera.m_90583_();
        ACTIVE = true;
        levelRenderer.shadowPasses++;
        PoseStack pose = createShadowModelView(sunPathRotation, intervalSize);
        MODELVIEW = new Matrix4f(pose.m_85850_().m_252922_());
        float d = renderDistance * 16.0f;
        Matrix4f projection = new Matrix4f().setOrtho(-d, d, -d, d, -2 * d, 2 * d);
        Frustum frustum = new Frustum(MODELVIEW, projection);
        frustum.prepare(c.f_82479_, c.f_82480_, c.f_82481_);
        targets.bindAndClear();

        levelRenderer.m_194338_(camera, frustum, false, false);
        levelRenderer.m_172993_(RenderType.m_110451_(), pose, c.f_82479_, c.f_82480_, c.f_82481_, projection);
        levelRenderer.m_172993_(RenderType.m_110463_(), pose, c.f_82479_, c.f_82480_, c.f_82481_, projection);
        levelRenderer.m_172993_(RenderType.m_110457_(), pose, c.f_82479_, c.f_82480_, c.f_82481_, projection);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (Entity e : level.entities) {
            if (frustum.isVisible(e.m_6921_())) {
                levelRenderer.m_109517_(e, c.f_82479_, c.f_82480_, c.f_82481_, 1.0f, pose, buffers);
            }
        }
        for (BlockEntity be : level.blockEntities) {
            if (frustum.isVisible(be.getRenderBoundingBox())) mc.blockEntityRenderDispatcher.m_112267_(be, 1.0f, pose, buffers);
        }
        buffers.m_109911_();
        mc.m_91385_().m_83947_(true);
        ACTIVE = false;
    }

    /**
     * The light's view: looking along the sun's direction, tilted by the pack's sun path, and
     * shifted by the camera's place inside its grid cell of intervalSize blocks, so that the
     * world-to-shadow transform only changes when the sun moves or the camera crosses a cell.
     */
    public static PoseStack createShadowModelView(float sunPathRotation, float intervalSize) {
        PoseStack pose = new PoseStack();
        double turn = getShadowAngle() * 2 * Math.PI;
        double tilt = Math.toRadians(sunPathRotation);
        float dx = (float) -Math.cos(turn), dy = (float) -Math.sin(turn);
        Matrix4f m = pose.m_85850_().m_252922_();
        m.lookAlong(dx, (float) (dy * Math.cos(tilt)), (float) (dy * Math.sin(tilt)), 0, 0, 1);
        if (intervalSize > 0) {
            Vec3 c = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            m.translate(cell(c.f_82479_, intervalSize), cell(c.f_82480_, intervalSize), cell(c.f_82481_, intervalSize));
        }
        return pose;
    }

    private static float cell(double v, float size) {
        return (float) (v - Math.floor(v / size) * size - size / 2);
    }

    /** The sun's height as a fraction of a turn: 0 at sunrise, 0.25 at noon; the moon takes over at night. */
    private static float getShadowAngle() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.25f : level.m_46942_(1.0f) % 0.5f;
    }
}
