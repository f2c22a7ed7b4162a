/*
 * Holds the per-frame culling state that the render hooks query. An outermost beginFrame reloads
 * Settings, copies the projection, pose and normal matrices, and folds projection times pose into
 * the v fields. It also records the camera and whether it moved, decides whether culling runs, and
 * takes the latest DepthData from PYRAMID. It drops that data if the camera has moved too far
 * since it was captured. afterOpaqueTerrain then builds new depth from this frame's depth texture
 * for use by later frames. isOutsideCurrentView, isBoxOccluded and classifySection read this state
 * and bump the counters, which endFrame copies into the last* fields before clearing most of them.
 */
package fr.lorvetix.shadowlod.core;

import com.mojang.blaze3d.pipeline.RenderTarget;

import fr.lorvetix.shadowlod.compat.EmbeddiumCompat;
import fr.lorvetix.shadowlod.compat.EmfCompat;
import fr.lorvetix.shadowlod.compat.IrisCompat;
import fr.lorvetix.shadowlod.compat.ShadowCulling;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Static per-frame culling state. Calls to beginFrame and endFrame may nest; only the outermost
 * pair (nesting 1) captures the camera and matrices, and only it publishes the counters.
 */
public final class RenderManager {

    /**
     * Shared depth pyramid: beginFrame polls it and takes its latest data, afterOpaqueTerrain
     * builds into it, and a level change invalidates it.
     */
    public static final DepthPyramid PYRAMID = new DepthPyramid();

    /**
     * Nesting counter for beginFrame and endFrame. The two calls must stay balanced: if one
     * endFrame is lost, nesting never returns to 1 and no later frame gets past beginFrame.
     */
    private static int nesting;

    /**
     * True only between an outermost beginFrame and its endFrame; isRunning, isActive and
     * classifySection all return their off result outside it.
     */
    private static boolean inMainPass;
    private static boolean activeThisFrame;
    /**
     * Raised once per outermost beginFrame; it stamps each pyramid build and gives lastDataAge,
     * e.g. frame 120 using data from frame 118 gives an age of 2.
     */
    private static long frameIndex;
    private static final Matrix4f proj = new Matrix4f();
    private static final Matrix4f view = new Matrix4f();
    private static double camX;
    private static double camY;
    private static double camZ;

    private static float lastYaw;
    private static float lastPitch;

    private static double lastX;
    private static double lastY;
    private static double lastZ;
    /**
     * Counts consecutive outer frames with the exact same camera position, yaw and pitch, and is 0
     * on a frame where any of them changed; endFrame treats 2 or less as recent movement.
     */
    private static int framesSinceMove = 1000;

    private static ClientLevel lastLevel;

    /**
     * Frame stamp of the depth data endFrame last saw; -1 makes the first data count as fresh.
     */
    private static long lastPublishedFrame = -1L;

    /**
     * Null means no occlusion test this frame, so isBoxOccluded answers false and no section is
     * hidden.
     */
    private static DepthData frameData;
    /**
     * Distance between the camera that captured frameData and the current camera, passed to
     * DepthData.isOccluded.
     */
    private static double frameShift;

    public static long frameIndex() {
        return frameIndex;
    }

    public static float yaw() {
        return lastYaw;
    }

    public static float pitch() {
        return lastPitch;
    }

    /**
     * Counters raised during the frame; endFrame clears the entity, block-entity and particle
     * ones, while the terrain pair is cleared by beginTerrainPass.
     */
    public static int terrainTested;
    public static int terrainCulled;
    public static int entitiesTested;
    public static int entitiesCulled;
    public static int beTested;
    public static int beCulled;
    public static int partTested;
    public static int partCulled;

    public static int lastTerrainTested;
    public static int lastTerrainCulled;
    public static int lastEntitiesTested;
    public static int lastEntitiesCulled;
    public static int lastBeTested;
    public static int lastBeCulled;
    public static int lastPartTested;
    public static int lastPartCulled;

    /**
     * Frames between this frame and the depth data in use, or -1 when there is none.
     */
    public static long lastDataAge = -1L;

    /**
     * Depth texture ids from the last afterOpaqueTerrain: the main target's, and the one actually
     * built from; -1 before the first build.
     */
    public static int lastMainDepth = -1;
    public static int lastUsedDepth = -1;

    /**
     * Entries of projection times pose (JOML mMN is column M, row N) that give clip x, y and w;
     * clip z is not needed because the test checks only x, y and w.
     */
    private static float v00, v01, v03, v10, v11, v13, v20, v21, v23, v30, v31, v33;

    private static float sunAngle;

    public static float sunAngle() {
        return sunAngle;
    }

    public static boolean isRunning() {
        return activeThisFrame && inMainPass;
    }

    /**
     * The box is shifted by the camera position before the transform, so the pose passed to
     * beginFrame must be camera-relative for this to match the screen.
     */
    public static boolean isOutsideCurrentView(double minX, double minY, double minZ,
                                               double maxX, double maxY, double maxZ, float margin) {
        float x0 = (float) (minX - camX);
        float y0 = (float) (minY - camY);
        float z0 = (float) (minZ - camZ);
        float x1 = (float) (maxX - camX);
        float y1 = (float) (maxY - camY);
        float z1 = (float) (maxZ - camZ);
        // The margin widens each side plane, e.g. margin 0.1 gives k 1.1, so a corner counts as
        // inside while abs(cx) is up to 1.1 times cw.
        float k = 1.0f + margin;
        // Outcode test: the box is outside only if every corner lies beyond the same clip plane
        int all = 0b11111;
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? x0 : x1;
            float y = (i & 2) == 0 ? y0 : y1;
            float z = (i & 4) == 0 ? z0 : z1;
            float cx = v00 * x + v10 * y + v20 * z + v30;
            float cy = v01 * x + v11 * y + v21 * z + v31;
            float cw = v03 * x + v13 * y + v23 * z + v33;
            int code = 0;
            if (cx < -k * cw) code |= 1;
            if (cx > k * cw) code |= 2;
            if (cy < -k * cw) code |= 4;
            if (cy > k * cw) code |= 8;
            // A w under 0.05 marks a corner behind or nearly on the camera plane.
            if (cw < 0.05f) code |= 16;
            all &= code;
            // Once no plane is shared by every corner seen so far, the box cannot be fully outside
            // one plane, so the loop stops early.
            if (all == 0) return false;
        }
        return all != 0;
    }

    public static boolean isActive() {
        return activeThisFrame && inMainPass && frameData != null;
    }

    private static final Matrix3f normal = new Matrix3f();

    private static float partialTick;

    public static Matrix4f viewMatrix() {
        return view;
    }

    public static Matrix3f normalMatrix() {
        return normal;
    }

    public static float partialTick() {
        return partialTick;
    }

    public static void beginFrame(Matrix4f pose, Matrix3f normalPose, float tickDelta,
                                  Matrix4f projection, Camera camera) {
        // Nested calls still raise nesting, because endFrame lowers it for every call.
        if (++nesting != 1) return;

        inMainPass = true;
        frameIndex++;
        // Settings must be refreshed before wanted reads them; FrameGovernor, AutoTune and
        // ThreadGovernor run once per outer frame here.
        Settings.refresh();
        FrameGovernor.onFrame();
        AutoTune.update();
        ThreadGovernor.start();
        EmfCompat.tuneOnce();

        Minecraft mc = Minecraft.m_91087_();
        sunAngle = mc.f_91073_ != null ? mc.f_91073_.m_46942_(1.0f) : 0.0f;
        // lastLevel starts null, so the first frame with a level also invalidates the pyramid and
        // resets impostors, and depth from an old level is never reused.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            PYRAMID.invalidate();
            Impostors.reset();
        }

        boolean wanted = Settings.enabled && Settings.runtimeToggle
                && !PYRAMID.isFailed()
                && !(Settings.disableWithShaders && IrisCompat.isShaderPackInUse());

        // Matrices and camera are captured even when culling is off, so the getters and viewMatrix
        // stay current.
        proj.set(projection);
        view.set(pose);
        normal.set(normalPose);
        partialTick = tickDelta;

        Matrix4f vp = new Matrix4f(projection).mul(pose);
        v00 = vp.m00(); v01 = vp.m01(); v03 = vp.m03();
        v10 = vp.m10(); v11 = vp.m11(); v13 = vp.m13();
        v20 = vp.m20(); v21 = vp.m21(); v23 = vp.m23();
        v30 = vp.m30(); v31 = vp.m31(); v33 = vp.m33();

        Vec3 p = camera.m_90583_();
        camX = p.f_82479_;
        camY = p.f_82480_;
        camZ = p.f_82481_;

        // Exact float and double equality: any change at all resets the counter to 0.
        if (p.f_82479_ == lastX && p.f_82480_ == lastY && p.f_82481_ == lastZ
                && camera.m_90590_() == lastYaw && camera.m_90589_() == lastPitch) framesSinceMove++;
        else framesSinceMove = 0;
        lastX = p.f_82479_;
        lastY = p.f_82480_;
        lastZ = p.f_82481_;
        lastYaw = camera.m_90590_();
        lastPitch = camera.m_90589_();

        // Clearing frameData keeps isBoxOccluded from using stale depth while disabled.
        if (!wanted) {
            activeThisFrame = false;
            frameData = null;
            return;
        }

        PYRAMID.poll();
        // The newest finished depth may come from an earlier frame, since it is built only after
        // opaque terrain.
        DepthData d = Settings.occlusion ? PYRAMID.latest() : null;
        activeThisFrame = true;
        frameData = d;
        if (d != null) {
            double dx = camX - d.camX, dy = camY - d.camY, dz = camZ - d.camZ;
            // E.g. data captured at (0, 64, 0) with the camera now at (0.6, 64, 0.8) gives a shift
            // of 1.0, which a maxCameraShift of 1.0 still allows.
            frameShift = Math.sqrt(dx * dx + dy * dy + dz * dz);
            lastDataAge = frameIndex - d.frameIndex;
            if (frameShift > Settings.maxCameraShift) frameData = null;
        } else {
            lastDataAge = -1;
        }
    }

    public static void afterOpaqueTerrain() {
        // Builds only in the outermost pass, when culling is active, outside the Iris shadow pass
        // and with occlusion enabled.
        if (nesting != 1 || !activeThisFrame) return;
        if (IrisCompat.isShadowPass()) return;
        if (!Settings.occlusion) return;

        RenderTarget rt = Minecraft.m_91087_().m_91385_();
        int tex = rt.m_83980_();
        lastMainDepth = tex;
        // With a shader pack, the pipeline's depth texture is used when its id is positive;
        // otherwise the main target's id stays.
        if (IrisCompat.isShaderPackInUse()) {
            int iris = IrisCompat.pipelineDepthTexture();
            if (iris > 0) tex = iris;
        }
        lastUsedDepth = tex;
        PYRAMID.build(tex, rt.f_83915_, rt.f_83916_, camX, camY, camZ, proj, view, frameIndex);
    }

    public static void endFrame() {
        if (nesting-- != 1) return;
        inMainPass = false;

        // Terrain is rescheduled only when new depth arrived, and then either the camera moved
        // within the last 2 frames or something was culled and frameIndex is a multiple of 8 (e.g.
        // 64).
        if (activeThisFrame && frameData != null && Settings.cullTerrain && EmbeddiumCompat.isLoaded()) {
            boolean fresh = frameData.frameIndex != lastPublishedFrame;
            lastPublishedFrame = frameData.frameIndex;
            if (fresh && (framesSinceMove <= 2 || (terrainCulled > 0 && (frameIndex & 7) == 0))) {
                EmbeddiumCompat.scheduleTerrainUpdate();
            }
        }

        // Terrain counters are copied here but not cleared; beginTerrainPass does that.
        lastTerrainTested = terrainTested;
        lastTerrainCulled = terrainCulled;
        lastEntitiesTested = entitiesTested;
        lastEntitiesCulled = entitiesCulled;
        lastBeTested = beTested;
        lastBeCulled = beCulled;
        lastPartTested = partTested;
        lastPartCulled = partCulled;
        partCulled = 0;
        partTested = 0;
        beCulled = 0;
        beTested = 0;
        entitiesCulled = 0;
        entitiesTested = 0;

        ShadowCulling.endFrame();
        Impostors.endFrame();
    }

    /**
     * Clears the terrain counters of whichever pass is about to run, main or shadow.
     */
    public static void beginTerrainPass() {
        if (ShadowCulling.isShadowPass()) {
            ShadowCulling.terrainTested = 0;
            ShadowCulling.terrainCulled = 0;
        } else {
            terrainTested = 0;
            terrainCulled = 0;
        }
    }

    public static void onToggled() {
        EmbeddiumCompat.scheduleTerrainUpdate();
    }

    public static boolean isBoxOccluded(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        DepthData d = frameData;
        // Without depth data, or with occlusion off, the answer is false, so nothing is ever
        // culled on stale or absent data.
        if (d == null || !Settings.occlusion) return false;
        return d.isOccluded(minX, minY, minZ, maxX, maxY, maxZ,
                frameShift, Settings.depthBias, Settings.parallax);
    }

    /**
     * Returns KEEP when the section is not culled. Otherwise it returns HIDE, or HIDE_PRUNE when
     * pruneTraversal is set. In the shadow pass, ShadowCulling's result is returned unchanged.
     */
    public static int classifySection(int sx, int sy, int sz, boolean sortable) {
        // Outside an active main pass every section is kept.
        if (!activeThisFrame || !inMainPass) return ShadowCulling.KEEP;
        if (ShadowCulling.isShadowPass()) {
            if (!Settings.shadowOptimizations) return ShadowCulling.KEEP;
            ShadowCulling.terrainTested++;
            int r = ShadowCulling.classifyTerrain(sx, sy, sz, sortable);
            if (r != ShadowCulling.KEEP) ShadowCulling.terrainCulled++;
            return r;
        }
        // In the main pass only occlusion can hide a section; pruneTraversal chooses which hide
        // code is returned.
        if (!shouldCullSection(sx, sy, sz)) return ShadowCulling.KEEP;
        return Settings.pruneTraversal ? ShadowCulling.HIDE_PRUNE : ShadowCulling.HIDE;
    }

    private static boolean shouldCullSection(int sx, int sy, int sz) {
        if (frameData == null || !Settings.cullTerrain) return false;
        int r = Settings.safeSectionRadius;
        // Section coordinates are block coordinates shifted right by 4, which floors for
        // negatives, e.g. camX -0.5 floors to -1 and shifts to section -1.
        int cx = (int) Math.floor(camX) >> 4;
        int cy = (int) Math.floor(camY) >> 4;
        int cz = (int) Math.floor(camZ) >> 4;
        // With radius 1 the 3x3x3 block of sections around the camera is never culled; the next
        // check still spares the camera's own section when the radius is 0 or less.
        if (r > 0 && Math.abs(sx - cx) <= r && Math.abs(sy - cy) <= r && Math.abs(sz - cz) <= r) return false;
        if (sx == cx && sy == cy && sz == cz) return false;

        terrainTested++;
        // A section spans 16 blocks from sx shifted left by 4, e.g. sx -2 covers x -32 to -16.
        double ox = sx << 4, oy = sy << 4, oz = sz << 4;
        boolean occ = isBoxOccluded(ox, oy, oz, ox + 16, oy + 16, oz + 16);
        if (occ) terrainCulled++;
        return occ;
    }

    public static double camX() {
        return camX;
    }

    public static double camY() {
        return camY;
    }

    public static double camZ() {
        return camZ;
    }

    private RenderManager() {
    }
}
