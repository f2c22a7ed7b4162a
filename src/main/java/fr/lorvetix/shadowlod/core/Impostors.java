package fr.lorvetix.shadowlod.core;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import fr.lorvetix.shadowlod.ShadowLOD;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30C;

/**
 * Billboard impostors: each distant entity is rendered once into a tile of an
 * offscreen atlas, then drawn as a camera-facing quad textured with that tile.
 * Tiles are recaptured when the view direction drifts too far or the capture
 * gets old.
 */
public final class Impostors {
    // Registered with the client texture manager under this location.
    public static final ResourceLocation ATLAS =
            new ResourceLocation("shadowlod", "impostor_atlas");

    /**
     * Both atlas dimensions, in texels. Tiles are square and tileSize wide, laid out in rows from
     * the lower left. A resolution of 128 gives 16 tiles per row and 256 tiles. A size that does
     * not divide 2048 leaves an unused strip at the right and top.
     */
    private static final int ATLAS_SIZE = 2048;

    /**
     * Once set, by a GL error or by any exception while drawing or capturing, nothing here clears
     * it, so impostors stay off.
     */
    private static boolean failed;
    private static int fbo;
    private static int colorTex;
    private static int depthRb;
    private static int tileSize;
    private static int tilesPerRow;
    private static int tileCount;

    /**
     * Maps an entity id to its tile index, or -1 when the entity has no tile. It is kept in step
     * with tileOwner, which maps the other way.
     */
    private static final Int2IntOpenHashMap tileOf = new Int2IntOpenHashMap();
    static {
        tileOf.defaultReturnValue(-1);
    }
    /**
     * All tile arrays are indexed by tile and reallocated together in ensure(), so each always has
     * tileCount entries.
     */
    private static int[] tileOwner = new int[0]; // entity id, Integer.MIN_VALUE = free
    private static long[] tileUsed = new long[0]; // frame of last use, for eviction
    private static long[] tileCaptured = new long[0];
    private static float[] tileYaw = new float[0];
    private static float[] tilePitch = new float[0];
    private static float[] tileWorldSize = new float[0]; // world size the tile was captured at
    private static boolean[] tileReady = new boolean[0];
    private static long[] tileDrawn = new long[0]; // frame already emitted (dedup)

    /**
     * Entities to capture, in the order they were first seen. processCaptures always empties it,
     * so later draws re-add whatever is still stale.
     */
    private static final List<Entity> pending = new ArrayList<>();
    private static MultiBufferSource.BufferSource captureBuffers;

    public static int drawn;
    public static int captured;
    public static int lastDrawn;
    public static int lastCaptured;

    /** Adapter so the raw GL texture can be registered with the texture manager. */
    private static final class AtlasTexture extends AbstractTexture {
        AtlasTexture(int glId) {
            this.f_117950_ = glId;
        }

        public void m_6704_(ResourceManager manager) {
        }

        public void m_117964_() {
        }
    }

    /**
     * Creates the atlas on first use and rebuilds it when the resolution setting changes. A
     * rebuild drops every tile assignment, so all entities use the vanilla render until they are
     * recaptured. Returns false once failed is set.
     */
    private static boolean ensure() {
        if (failed) {
            return false;
        }
        int wanted = Settings.impostorResolution;
        if (fbo != 0 && tileSize == wanted) {
            return true;
        }
        try {
            if (fbo != 0) { // first use is not a change
                GL30C.glDeleteFramebuffers(fbo);
                GL30C.glDeleteTextures(colorTex);
                GL30C.glDeleteRenderbuffers(depthRb);
            }
            tileSize = wanted;
            // A resolution of zero throws here, and the catch turns that into a permanent disable.
            tilesPerRow = ATLAS_SIZE / tileSize;
            tileCount = tilesPerRow * tilesPerRow;
            tileOwner = new int[tileCount];
            tileUsed = new long[tileCount];
            tileCaptured = new long[tileCount];
            tileYaw = new float[tileCount];
            tilePitch = new float[tileCount];
            tileWorldSize = new float[tileCount];
            tileReady = new boolean[tileCount];
            tileDrawn = new long[tileCount];
            Arrays.fill(tileOwner, Integer.MIN_VALUE);
            tileOf.clear();

            // Each GL binding touched below is read first and restored afterwards, so the caller's
            // texture, renderbuffer and framebuffer bindings are unchanged.
            int prevTex = GL30C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D);
            colorTex = GL30C.glGenTextures();
            GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, colorTex);
            GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA8, ATLAS_SIZE, ATLAS_SIZE,
                    0, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            // Only mip level 0 is allocated, so the minification filter must not use mipmaps, or
            // the texture would be incomplete.
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_NEAREST);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_NEAREST);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_S, GL30C.GL_CLAMP_TO_EDGE);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_WRAP_T, GL30C.GL_CLAMP_TO_EDGE);
            GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, prevTex);

            // Dedicated depth buffer for the atlas.
            int prevRb = GL30C.glGetInteger(GL30C.GL_RENDERBUFFER_BINDING);
            depthRb = GL30C.glGenRenderbuffers();
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, depthRb);
            GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL30C.GL_DEPTH_COMPONENT24, ATLAS_SIZE, ATLAS_SIZE);
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, prevRb);

            int prevFb = GL30C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
            fbo = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                    GL30C.GL_TEXTURE_2D, colorTex, 0);
            GL30C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT,
                    GL30C.GL_RENDERBUFFER, depthRb);
            int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, prevFb);
            // The status was read before prevFb was rebound, so a failure does not leave the atlas
            // bound.
            if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("impostor framebuffer incomplete");
            }

            Minecraft.m_91087_().m_91097_().m_118495_(ATLAS, new AtlasTexture(colorTex));
            captureBuffers = MultiBufferSource.m_109898_(new BufferBuilder(4096));
            return true;
        } catch (Throwable t) {
            failed = true;
            ShadowLOD.LOG.error("[ShadowLOD] impostors disabled", t);
            return false;
        }
    }

    /**
     * True while impostors are enabled and no failure has occurred. It does not create the atlas.
     */
    public static boolean active() {
        return Settings.impostors && !failed;
    }

    /**
     * Draws the entity as an impostor if it has a ready tile; a missing or
     * stale tile is queued for capture and the entity keeps its vanilla render
     * until the tile is ready.
     */
    public static boolean tryDraw(Entity e, double camX, double camY, double camZ) {
        if (!Settings.impostors || failed) {
            return false;
        }
        try {
            return draw(e, camX, camY, camZ);
        } catch (Throwable t) {
            failed = true;
            pending.clear();
            ShadowLOD.LOG.error("[ShadowLOD] impostors disabled", t);
            return false;
        }
    }

    /**
     * Returns true only when this entity's tile has a ready picture, telling the caller to skip
     * the vanilla draw.
     */
    private static boolean draw(Entity e, double camX, double camY, double camZ) {
        // Vehicles and passengers stay on the normal path.
        if (e.m_20160_() || e.m_20159_()) {
            return false;
        }
        if (!ensure()) {
            return false;
        }
        float pt = RenderManager.partialTick();
        Vec3 pos = e.m_20318_(pt); // entity position, not the bounding-box center
        double cx = pos.f_82479_;
        // Aims at mid-height, because capture() shifts the entity down by half its height so its
        // middle sits at the tile center.
        double cy = pos.f_82480_ + e.m_20206_() * 0.5;
        double cz = pos.f_82481_;

        float yaw = RenderManager.yaw();
        float pitch = RenderManager.pitch();
        long frame = RenderManager.frameIndex();
        int tile = tileOf.get(e.m_19879_());
        boolean needCapture;
        if (tile < 0) {
            tile = allocate(e.m_19879_(), frame);
            if (tile < 0) {
                return false; // atlas full; caller keeps the vanilla render
            }
            needCapture = true;
        } else {
            // Capture a tile still waiting for its first picture; recapture when looking at the
            // entity from a different direction, or once the capture is older than the refresh
            // interval.
            float dy = Math.abs(wrap(yaw - tileYaw[tile]));
            float dp = Math.abs(pitch - tilePitch[tile]);
            // Age in seconds is frames since capture divided by the frame rate. At 16.7 ms per
            // frame (about 60 fps), 120 frames give 2 seconds. Frame times below 1 ms count as 1
            // ms, and the rate never drops below 1 fps.
            double age = (frame - tileCaptured[tile]) / Math.max(1.0, 1000.0 / Math.max(1.0, FrameGovernor.averageMs()));
            needCapture = !tileReady[tile] || dy > Settings.impostorMaxAngle || dp > Settings.impostorMaxAngle
                    || age > Settings.impostorRefreshSeconds;
        }
        // The tile is marked used before the readiness check, so one still waiting for its first
        // capture counts as recent and allocate() will not evict it.
        tileUsed[tile] = frame;
        // A linear scan keeps one entry per entity even when it is queried several times in a
        // frame.
        if (needCapture && !pending.contains(e)) {
            pending.add(e);
        }
        if (!tileReady[tile]) {
            // No picture yet; stay on the vanilla path this frame.
            return false;
        }
        // Emit once per frame.
        if (tileDrawn[tile] == frame) {
            // A repeat query in the same frame still counts as handled, so the vanilla draw is
            // skipped without adding a second quad.
            return true;
        }
        tileDrawn[tile] = frame;
        emitQuad(tile, cx - camX, cy - camY, cz - camZ, tileWorldSize[tile],
                Minecraft.m_91087_().m_91290_().m_114394_(e, pt));
        drawn++;
        return true;
    }

    /**
     * Java % keeps the sign, so a lies in (-360, 360) before the adjustments. 350 becomes -10, and
     * -350 becomes 10.
     */
    private static float wrap(float a) {
        a %= 360.0f;
        if (a > 180.0f) a -= 360.0f;
        if (a < -180.0f) a += 360.0f;
        return a;
    }

    /**
     * Takes the first free tile. Otherwise it evicts the least recently used tile among those
     * unused for more than two frames, so tiles drawn this frame or last are never taken. Returns
     * -1 when every tile is that recent. The new tile stays not ready until it is captured.
     */
    private static int allocate(int id, long frame) {
        int best = -1;
        long oldest = Long.MAX_VALUE;
        for (int i = 0; i < tileCount; i++) {
            if (tileOwner[i] == Integer.MIN_VALUE) {
                best = i;
                break;
            }
            if (tileUsed[i] < oldest && frame - tileUsed[i] > 2) {
                oldest = tileUsed[i];
                best = i;
            }
        }
        if (best < 0) {
            return -1;
        }
        if (tileOwner[best] != Integer.MIN_VALUE) {
            // Unmaps the previous owner, so its next draw allocates a tile again.
            tileOf.remove(tileOwner[best]);
        }
        tileOwner[best] = id;
        tileOf.put(id, best);
        tileReady[best] = false;
        tileUsed[best] = frame;
        return best;
    }

    /**
     * One camera-facing quad, in camera-relative coordinates.
     */
    private static void emitQuad(int tile, double x, double y, double z, float size, int light) {
        Matrix4f view = RenderManager.viewMatrix();
        Matrix3f normal = RenderManager.normalMatrix();
        // Camera right/up read out of the view matrix so the quad faces the
        // camera exactly, pitch included.
        float rx = view.m00(), ry = view.m10(), rz = view.m20();
        float ux = view.m01(), uy = view.m11(), uz = view.m21();
        // Normal toward the camera, tilted upward.
        float fx = view.m02(), fy = view.m12() + 0.6f, fz = view.m22();
        // Normalized after the upward tilt, so the normal stays a unit vector.
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;

        float h = size * 0.5f;
        // Inset by one texel so a neighbouring tile cannot bleed into the edge.
        float inset = 1.0f / ATLAS_SIZE;
        // With 16 tiles of 128 per row, tile 17 is column 1, row 1, giving u0 = 129 / 2048 and u1
        // = 255 / 2048. Rows count from the bottom in both the capture viewport and texture space,
        // so v needs no flip.
        float u0 = (tile % tilesPerRow) * (float) tileSize / ATLAS_SIZE + inset;
        float v0 = (tile / tilesPerRow) * (float) tileSize / ATLAS_SIZE + inset;
        float u1 = u0 + (float) tileSize / ATLAS_SIZE - 2 * inset;
        float v1 = v0 + (float) tileSize / ATLAS_SIZE - 2 * inset;

        VertexConsumer vc = Minecraft.m_91087_().m_91269_().m_110104_()
                .m_6299_(RenderType.m_110458_(ATLAS));
        float px = (float) x, py = (float) y, pz = (float) z;
        // Corners run bottom-left, bottom-right, top-right, top-left, matching u0/v0 through
        // u1/v1.
        vertex(vc, view, normal, px - rx * h - ux * h, py - ry * h - uy * h, pz - rz * h - uz * h, u0, v0, light, fx, fy, fz);
        vertex(vc, view, normal, px + rx * h - ux * h, py + ry * h - uy * h, pz + rz * h - uz * h, u1, v0, light, fx, fy, fz);
        vertex(vc, view, normal, px + rx * h + ux * h, py + ry * h + uy * h, pz + rz * h + uz * h, u1, v1, light, fx, fy, fz);
        vertex(vc, view, normal, px - rx * h + ux * h, py - ry * h + uy * h, pz - rz * h + uz * h, u0, v1, light, fx, fy, fz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f view, Matrix3f normal,
                               float x, float y, float z, float u, float v, int light,
                               float nx, float ny, float nz) {
        vc.m_252986_(view, x, y, z)
                .m_85950_(1f, 1f, 1f, 1f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Renders queued captures into their tiles, up to the per-frame budget.
     * The rest of the queue is dropped and requeued by later draws.
     */
    public static void processCaptures() {
        // The queue is emptied even when nothing can be captured, so no entry survives into the
        // next frame.
        if (pending.isEmpty() || failed || fbo == 0) {
            pending.clear();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            pending.clear();
            return;
        }
        int budget = Settings.impostorCapturesPerFrame;
        EntityRenderDispatcher dispatcher = mc.m_91290_();

        // Projection and model-view are restored in the finally block, which also runs on the
        // early return from the catch.
        RenderSystem.backupProjectionMatrix();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Read before the try so the finally block can rebind it.
        int prevFb = GL30C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        try {
            dispatcher.m_114468_(false);
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);

            float pt = RenderManager.partialTick();
            // Skipped entries do not use up the budget. Entries past the budget are dropped by the
            // clear in finally.
            for (int i = 0; i < pending.size() && budget > 0; i++) {
                Entity e = pending.get(i);
                int tile = tileOf.get(e.m_19879_());
                if (tile < 0 || e.m_213877_() || e.m_9236_() != mc.f_91073_) {
                    continue; // evicted, removed, or left the level
                }
                capture(e, tile, pt, dispatcher);
                budget--;
                captured++;
            }
        } catch (Throwable t) {
            // The finally block still restores the previous framebuffer so the frame can finish.
            failed = true;
            ShadowLOD.LOG.error("[ShadowLOD] impostors disabled", t);
            return;
        } finally {
            pending.clear();
            dispatcher.m_114468_(true);
            // capture() enables the scissor for each tile. Disabling it here keeps it from
            // clipping the rest of the frame.
            GL30C.glDisable(GL30C.GL_SCISSOR_TEST);
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, prevFb);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // Rebind the main render target, restoring its viewport.
            mc.m_91385_().m_83947_(true);
        }
    }

    private static void capture(Entity e, int tile, float pt, EntityRenderDispatcher dispatcher) {
        // Orthographic extent in blocks, with a margin. A 0.6 by 1.8 entity gives max(1.08, 2.25)
        // + 0.5 = 2.75. The same value goes into tileWorldSize, so the quad covers the same world
        // size as the picture.
        float size = Math.max(e.m_20205_() * 1.8f, e.m_20206_() * 1.25f) + 0.5f;
        int tx = (tile % tilesPerRow) * tileSize;
        int ty = (tile / tilesPerRow) * tileSize;
        GL30C.glViewport(tx, ty, tileSize, tileSize);
        // glClear honours the scissor box, so only this tile is cleared and the other tiles keep
        // their pictures.
        GL30C.glEnable(GL30C.GL_SCISSOR_TEST);
        GL30C.glScissor(tx, ty, tileSize, tileSize);
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        RenderSystem.clear(GL30C.GL_COLOR_BUFFER_BIT | GL30C.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);

        float h = size * 0.5f;
        Matrix4f proj = new Matrix4f().setOrtho(-h, h, -h, h, -64.0f, 64.0f);
        RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276633_);

        // Orient the entity as the camera currently sees it.
        float yaw = RenderManager.yaw();
        float pitch = RenderManager.pitch();
        PoseStack pose = new PoseStack();
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0f));
        // Center the entity vertically on the orthographic axis.
        // Pairs with the half-height offset in draw(), so the quad center and the picture center
        // line up.
        double cy = e.m_20206_() * 0.5;

        // Fixed two-light setup for the capture.
        RenderSystem.setShaderLights(new Vector3f(0.3f, 0.5f, 1.0f).normalize(), new Vector3f(-0.3f, 0.5f, 1.0f).normalize());
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        // Uniform brightness scale on all channels.
        float k = Settings.impostorBrightness;
        RenderSystem.setShaderColor(k, k, k, 1.0f);
        try {
            dispatcher.m_114384_(e, 0.0, -cy, 0.0, e.m_5675_(pt), pt, pose, captureBuffers, LightTexture.f_173040_);
            captureBuffers.m_109911_();
        } finally {
            // Reset even when rendering throws, so the level is not drawn with the capture tint.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        }

        // Reset the shader lights for level rendering.
        Lighting.m_252756_(new Matrix4f());

        // Reached only after a successful render. An exception propagates to processCaptures and
        // leaves the previous capture data untouched.
        tileCaptured[tile] = RenderManager.frameIndex();
        tileYaw[tile] = yaw;
        tilePitch[tile] = pitch;
        tileWorldSize[tile] = size;
        tileReady[tile] = true;
    }

    /** Call once per frame; makes {@link #lastDrawn} a complete count. */
    public static void endFrame() {
        lastDrawn = drawn;
        lastCaptured = captured;
        drawn = 0;
        captured = 0;
    }

    /** Forgets every tile assignment and pending capture. */
    public static void reset() {
        // GL objects and the tile size are kept. Every tile becomes free and not ready, so each
        // entity is recaptured on its next draw.
        tileOf.clear();
        Arrays.fill(tileOwner, Integer.MIN_VALUE);
        Arrays.fill(tileReady, false);
        pending.clear();
    }

    private Impostors() {
    }
}
