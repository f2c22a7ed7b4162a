package fr.lorvetix.shadowlod.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.lorvetix.shadowlod.ShadowLOD;
import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL43C;

/**
 * Caches the shadow map across frames.
 *
 * <p>Per frame, one of four modes:
 * <ul>
 *   <li>{@link Mode#RENDER} — the shadow pass renders normally; the result is copied into the display cache.</li>
 *   <li>{@link Mode#USE} — the display cache is copied back into the shadow targets.</li>
 *   <li>{@link Mode#BUILD} — a rebuild spread over several frames, each frame rendering one subset
 *       of sections on top of the partial build; when complete, build and display caches swap.</li>
 *   <li>{@link Mode#NONE} — disabled or unsafe.</li>
 * </ul>
 * {@link #decide} runs once per frame, then {@link #beforeOpaque}/{@link #afterOpaque}
 * act on it. Textures are copied with {@code glCopyImageSubData}.
 */
public final class ShadowCache {

    /** Latched once any cache operation fails; we then fall back to full rendering for good. */
    private static boolean failed;
    /** Why the cache disabled itself (for the debug display). */
    public static String failReason = "";
    /** One-word current state for the debug display. */
    public static String status = "not evaluated yet";

    public enum Mode { NONE, RENDER, USE, BUILD }

    /**
     * Frame index of the last decide call; -1 so the first frame always evaluates.
     */
    private static long decidedFrame = -1;
    private static Mode mode = Mode.NONE;

    // --- Display cache: what USE frames restore (always holds a coherent scene).
    private static boolean displayValid;
    /**
     * World-to-shadow matrix (light view with the camera translation folded in) of the map held in
     * the display cache, compared against current every frame.
     */
    private static final Matrix4f displayWorld = new Matrix4f();
    private static double displayX, displayY, displayZ;
    private static float displayYaw, displayPitch;
    private static long displayAt;

    // --- Build-in-progress state. Survives across frames until it completes or is cancelled.
    private static boolean dirty;
    private static boolean building;
    /**
     * buildSteps is how many frames the rebuild spans; buildStep counts finished steps, from 0 up
     * to buildSteps.
     */
    private static int buildStep, buildSteps;
    /**
     * Pose frozen at build start; it becomes the display pose on completion, not the pose of the
     * final step's frame.
     */
    private static final Matrix4f buildWorld = new Matrix4f();
    private static double buildX, buildY, buildZ;
    private static float buildYaw, buildPitch;
    /** True if {@link #markDirty} fired while a build was running — queue a follow-up. */
    private static boolean dirtyDuringBuild;

    // --- Working state for the current decide() pass.
    private static final Matrix4f current = new Matrix4f();

    // --- Texture ids currently allocated, and the source ids they match.
    private static int[] srcIds = new int[0];
    /**
     * Index-aligned with srcIds: slot i of each cache mirrors source texture i, depth at 0.
     */
    private static int[] displayIds = new int[0];
    private static int[] buildIds = new int[0];
    /**
     * Read from the targets on every gather; each copy uses it as both width and height.
     */
    private static int resolution;

    /**
     * Resolved per renderer instance; paramsFrom is the instance they were read from.
     */
    private static Method createModelView;
    private static float sunPathRotation;
    private static float intervalSize;
    private static Object paramsFrom;

    // --- Stats.
    public static int hits, misses, builds;
    /**
     * Totals of the previous 60-frame window for display; hits/misses/builds accumulate the
     * running window.
     */
    public static int lastHits, lastMisses, lastBuilds;
    private static long statFrame;

    private ShadowCache() {}

    /** Drop the display/build cache — call when its targets are recreated. */
    public static void invalidate() {
        // Only flags are cleared; the textures stay allocated until ensureCache sees different
        // sources.
        displayValid = false;
        building = false;
    }

    /**
     * Mark the scene dirty — the next {@link #decide} starts a fresh build. If a build is
     * already running, a follow-up build is queued once it completes.
     */
    public static void markDirty() {
        dirty = true;
        // The running build captured its pose before this change; the flag is copied back into
        // dirty when the build completes.
        if (building) dirtyDuringBuild = true;
    }

    public static boolean enabled() {
        // Nothing in this class clears failed, so after a failure this stays false for the
        // session.
        return Settings.shadowCache && !failed && ShaderProfile.fullShadowOpts() && Settings.shadowOptimizations && RenderManager.isRunning();
    }

    public static boolean viewCulling() {
        return enabled() && Settings.shadowCacheViewCulling;
    }

    /** Mode chosen by {@link #decide} for the current frame. */
    public static Mode mode() {
        // Frames decide has not run on report NONE, so an earlier frame's mode never drives the
        // pass hooks.
        return decidedFrame == RenderManager.frameIndex() ? mode : Mode.NONE;
    }

    /** Current step within the in-progress build — valid during BUILD frames. */
    public static int buildStep() { return buildStep; }

    /** Total number of steps of the in-progress build. */
    public static int buildSteps() { return buildSteps; }

    /**
     * Recomputes the renderer's shadow model-view matrix through its static
     * {@code createShadowModelView(sunPathRotation, intervalSize)}; the parameters are read
     * once per renderer instance.
     */
    private static Matrix4f computeShadowModelView(Object renderer) {
        try {
            // Reference comparison: a new renderer instance re-reads the parameters and
            // re-resolves the method.
            if (paramsFrom != renderer) {
                paramsFrom = renderer;
                Object spr = ShaderProfile.read(renderer, "sunPathRotation");
                Object itv = ShaderProfile.read(renderer, "intervalSize");
                // These defaults apply when a field is missing or not a Float.
                sunPathRotation = spr instanceof Float f ? f : 0f;
                intervalSize = itv instanceof Float f ? f : 2f;
                createModelView = renderer.getClass().getMethod("createShadowModelView", float.class, float.class);
            }
            // The method is static, so it is invoked with a null receiver.
            return ((PoseStack) createModelView.invoke(null, sunPathRotation, intervalSize)).m_85850_().m_252922_();
        } catch (Throwable t) {
            // Any failure here latches the whole cache off.
            fail("shadow matrix", t);
            return null;
        }
    }

    /** Pick a mode for this frame. Evaluated once per frame; later calls return the same mode. */
    public static Mode decide(Object renderer) {
        long f = RenderManager.frameIndex();
        // Repeat calls in the same frame return the stored decision without recomputing or
        // counting stats again.
        if (f == decidedFrame) return mode;
        decidedFrame = f;

        // Stats roll every 60 frames: frames 0..59 accumulate, and at frame 60 they move to last*
        // and reset.
        if (f - statFrame >= 60) {
            lastHits = hits;
            lastMisses = misses;
            lastBuilds = builds;
            hits = misses = builds = 0;
            statFrame = f;
        }

        if (!enabled()) {
            status = failed ? "ERROR [" + failReason + "]"
                : !Settings.shadowCache ? "disabled (config)"
                : !ShaderProfile.fullShadowOpts() ? "disabled (profile " + ShaderProfile.get() + ")"
                : "inactive";
            // Drops cached state while inactive, so re-enabling never restores a map captured
            // before.
            displayValid = false;
            building = false;
            mode = Mode.NONE;
            return mode;
        }

        Matrix4f mv = computeShadowModelView(renderer);
        // fail() has already latched the cache off; render normally.
        if (mv == null) { mode = Mode.NONE; return mode; }
        status = "active";

        // Subtracting the camera position means camera movement, not just light rotation, changes
        // this matrix.
        current.set(mv)
            .translate((float) -RenderManager.camX(), (float) -RenderManager.camY(), (float) -RenderManager.camZ());

        // A mismatch cancels any build and forces a full render; the old cache no longer lines up,
        // so it cannot seed a build.
        boolean sameMatrix = displayValid && close(current, displayWorld);
        if (!sameMatrix) {
            // Light or camera moved: the cached map no longer lines up.
            building = false;
            mode = Mode.RENDER;
            misses++;
            return mode;
        }

        // With view culling the cache only covers the view it was taken from: a large swing
        // renders fully at once, a smaller one marks the cache stale.
        float rot = Settings.shadowCacheViewCulling ? angleTo(displayYaw, displayPitch) : 0f;
        // Past twice the limits the frame renders fully now; between 1x and 2x the cache is only
        // marked stale. With a 10° rotation limit, a 15° swing rebuilds and a 25° swing renders at
        // once.
        double move = Settings.shadowCacheViewCulling ? distanceTo(displayX, displayY, displayZ) : 0.0;
        boolean hardView = Settings.shadowCacheViewCulling && (rot > Settings.shadowCacheMaxRotation * 2 || move > Settings.shadowCacheMaxMove * 2);
        if (hardView) {
            building = false;
            mode = Mode.RENDER;
            misses++;
            return mode;
        }
        // Age counts from displayAt: captured at frame 1000 with a max age of 200, the cache is
        // stale from frame 1200.
        boolean softView = Settings.shadowCacheViewCulling && (rot > Settings.shadowCacheMaxRotation || move > Settings.shadowCacheMaxMove);
        // Stale = something needs rebuilding (dirty, view swing, or the age cap elapsed).
        boolean stale = dirty || softView || f - displayAt >= Settings.shadowCacheMaxAge;

        // Checked before stale, so a running build is never restarted and keeps its starting pose
        // through soft view drift.
        if (building) {
            // A running build continues; a scene change during it is queued via dirtyDuringBuild.
            mode = Mode.BUILD;
            builds++;
            return mode;
        }
        if (stale) {
            // Splitting needs more than one frame and per-section hiding support; otherwise one
            // full render replaces the cache.
            if (Settings.shadowRebuildFrames > 1 && EmbeddiumCompat.canSplitShadowRebuild()) {
                // Spread the rebuild over several frames.
                building = true;
                buildStep = 0;
                buildSteps = Settings.shadowRebuildFrames;
                // Later steps only run while current stays close to the display matrix, which this
                // frame matched.
                buildWorld.set(current);
                buildX = RenderManager.camX();
                buildY = RenderManager.camY();
                buildZ = RenderManager.camZ();
                buildYaw = RenderManager.yaw();
                buildPitch = RenderManager.pitch();
                // A markDirty during the build sets dirtyDuringBuild, which is reapplied at
                // completion.
                dirty = false;
                dirtyDuringBuild = false;
                mode = Mode.BUILD;
                builds++;
                return mode;
            }
            // No split rebuild possible: render fully this frame.
            mode = Mode.RENDER;
            misses++;
            return mode;
        }
        mode = Mode.USE;
        hits++;
        return mode;
    }

    /**
     * Angle in degrees, 0..180, between the look vectors of two yaw/pitch pairs. The dot product
     * is clamped because rounding can push it just past ±1, where acos returns NaN.
     */
    private static float angleTo(float yaw, float pitch) {
        double y1 = Math.toRadians(yaw), p1 = Math.toRadians(pitch);
        double y2 = Math.toRadians(RenderManager.yaw()), p2 = Math.toRadians(RenderManager.pitch());
        double ax = -Math.sin(y1) * Math.cos(p1), ay = -Math.sin(p1), az = Math.cos(y1) * Math.cos(p1);
        double bx = -Math.sin(y2) * Math.cos(p2), by = -Math.sin(p2), bz = Math.cos(y2) * Math.cos(p2);
        double d = Math.max(-1, Math.min(1, ax * bx + ay * by + az * bz));
        return (float) Math.toDegrees(Math.acos(d));
    }

    private static double distanceTo(double x, double y, double z) {
        double dx = RenderManager.camX() - x, dy = RenderManager.camY() - y, dz = RenderManager.camZ() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Rotation terms must agree within 1e-5; the translation row gets the looser 1e-3.
     */
    private static boolean close(Matrix4f a, Matrix4f b) {
        float eps = 1e-5f, eps2 = 1e-3f;
        if (Math.abs(a.m00() - b.m00()) > eps || Math.abs(a.m01() - b.m01()) > eps || Math.abs(a.m02() - b.m02()) > eps) return false;
        if (Math.abs(a.m10() - b.m10()) > eps || Math.abs(a.m11() - b.m11()) > eps || Math.abs(a.m12() - b.m12()) > eps) return false;
        if (Math.abs(a.m20() - b.m20()) > eps || Math.abs(a.m21() - b.m21()) > eps || Math.abs(a.m22() - b.m22()) > eps) return false;
        return Math.abs(a.m30() - b.m30()) < eps2 && Math.abs(a.m31() - b.m31()) < eps2 && Math.abs(a.m32() - b.m32()) < eps2;
    }

    /**
     * Puts every section in exactly one step, 0..buildSteps-1. Products may overflow; the wrap is
     * deterministic, so a section keeps the same step every frame, and floorMod keeps negative
     * hashes in range. Needs buildSteps > 0, which holds during BUILD.
     */
    public static boolean inBuildSubset(int sx, int sy, int sz) {
        int h = (sx * 73856093) ^ (sy * 19349663) ^ (sz * 83492791);
        return Math.floorMod(h, buildSteps) == buildStep;
    }

    /**
     * Called before the opaque shadow pass. Returns true if the frame was handled (USE restore);
     * false lets the caller render normally. In BUILD mode the targets are seeded with the
     * partial build first.
     */
    public static boolean beforeOpaque() {
        // A failed restore returns false and the frame renders normally.
        Mode m = mode();
        if (m == Mode.USE) return restoreDisplay();

        // Step 0 renders onto whatever the pass clears to; later steps draw on top of the partial
        // build copied back in.
        if (m == Mode.BUILD && buildStep > 0) {
            int[] src = gatherSources();
            if (src == null || !Arrays.equals(src, srcIds)) {
                building = false;   // targets resized/recreated mid-build — drop progress
                return false;
            }
            copy(buildIds, src);    // seed the targets with what we've built so far
        }
        return false;
    }

    /** Called after the opaque shadow pass: snapshot a fresh scene or roll the build forward. */
    public static void afterOpaque() {
        Mode m = mode();
        if (m == Mode.RENDER) {
            int[] src = gatherSources();
            // ensureCache may reallocate, which clears displayValid and building before this copy
            // makes the display valid again.
            if (src != null && ensureCache(src)) {
                copy(src, displayIds);
                displayValid = true;
                // current was computed this frame in decide, so the stored pose matches the copied
                // map.
                displayWorld.set(current);
                displayX = RenderManager.camX(); displayY = RenderManager.camY(); displayZ = RenderManager.camZ();
                displayYaw = RenderManager.yaw(); displayPitch = RenderManager.pitch();
                displayAt = RenderManager.frameIndex();
                dirty = false;
            }
            return;
        }

        if (m != Mode.BUILD) return;

        int[] src = gatherSources();
        if (src != null && ensureCache(src) && building) {
            // The targets hold earlier steps plus this step's subset; that becomes the new partial
            // build. Afterwards the display cache is copied back over the targets, so only a
            // complete map is ever shown.
            copy(src, buildIds);
            buildStep++;
            if (buildStep >= buildSteps) {
                // Swap build and display cache.
                int[] t = displayIds; displayIds = buildIds; buildIds = t;
                displayWorld.set(buildWorld);
                displayX = buildX; displayY = buildY; displayZ = buildZ;
                displayYaw = buildYaw; displayPitch = buildPitch;
                // Age counts from completion, not from build start.
                displayAt = RenderManager.frameIndex();
                displayValid = true;
                building = false;
                dirty = dirtyDuringBuild;   // queue a follow-up if the scene changed during this build
            }
            // show the complete display cache instead of the partial build this frame
            copy(displayIds, src);
        } else {
            // Targets unavailable, reallocation failed, or the targets were recreated (beforeOpaque or
            // ensureCache dropped the build): the build is abandoned.
            building = false;
        }
    }

    /** Restore the shown cache into the targets. Returns false (and invalidates it) on mismatch. */
    private static boolean restoreDisplay() {
        int[] src = gatherSources();
        // Changed source ids mean the targets were recreated and the cached textures no longer
        // match them.
        if (src == null || !displayValid || !Arrays.equals(src, srcIds)) {
            displayValid = false;
            return false;
        }
        copy(displayIds, src);
        return true;
    }

    /** The shadow targets' texture ids, depth first, or {@code null} on failure. */
    private static int[] gatherSources() {
        Object renderer = ShaderProfile.renderer();
        if (renderer == null) return null;
        Object targets = ShaderProfile.read(renderer, "targets");
        if (targets == null) return null;
        try {
            Class<?> tc = targets.getClass();
            Object depth = tc.getMethod("getDepthTexture").invoke(targets);
            int depthId = (int) depth.getClass().getMethod("getTextureId").invoke(depth);
            int n = (int) tc.getMethod("getNumColorTextures").invoke(targets);
            Method get = tc.getMethod("get", int.class);
            // Sized for every slot; null color targets are skipped and the array trimmed, so index
            // i need not equal color slot i-1.
            int[] ids = new int[n + 1];
            int k = 0;
            ids[k++] = depthId;  // depth texture always first
            for (int i = 0; i < n; i++) {
                Object rt = get.invoke(targets, i);
                if (rt != null) ids[k++] = (int) rt.getClass().getMethod("getMainTexture").invoke(rt);
            }
            // resolution is updated as a side effect of every successful call.
            resolution = (int) tc.getMethod("getResolution").invoke(targets);
            return Arrays.copyOf(ids, k);
        } catch (Throwable t) {
            fail("shadow targets", t);
            return null;
        }
    }

    /** Reallocate the cache if the sources changed (resize / new shader). Returns true if usable. */
    private static boolean ensureCache(int[] src) {
        // Fast path: same source ids and both caches sized to match.
        if (Arrays.equals(src, srcIds) && displayIds.length == src.length && buildIds.length == src.length) return true;

        // Id 0 is skipped; unfilled slots hold 0 after a failed allocation.
        for (int id : displayIds) if (id != 0) GL11C.glDeleteTextures(id);
        for (int id : buildIds) if (id != 0) GL11C.glDeleteTextures(id);
        displayIds = new int[src.length];
        buildIds = new int[src.length];
        // New textures hold no data, so neither cache is usable until refilled.
        displayValid = false;
        building = false;

        // createLike rebinds textures; finally restores the caller's 2D binding even on failure.
        int prev = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);

        try {
            for (int i = 0; i < src.length; i++) {
                displayIds[i] = createLike(src[i], i);
                buildIds[i] = createLike(src[i], i);
            }
        } catch (Throwable t) {
            fail("cache creation", t);
            return false;
        } finally {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, prev);
        }
        // Recorded only after every texture was created.
        srcIds = src;
        return true;
    }

    /** Allocates an empty texture with the same internal format and size as {@code source}. */
    private static int createLike(int source, int index) {
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, source);
        int fmt = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT);
        int w = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH);
        int h = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT);
        int depthBits = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL14C.GL_TEXTURE_DEPTH_SIZE);
        int stencilBits = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_TEXTURE_STENCIL_SIZE);
        // Integer color formats reject float transfer types, so the red channel type picks the
        // upload format.
        int redType = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_TEXTURE_RED_TYPE);

        // Pixel format/type compatible with the internal format; no data is uploaded.
        int pixFormat;
        // Format and type only describe an absent upload, but they must still suit the internal
        // format or glTexImage2D raises an error.
        int pixType;
        if (depthBits > 0 && stencilBits > 0) {
            pixFormat = GL30C.GL_DEPTH_STENCIL;
            pixType = GL30C.GL_UNSIGNED_INT_24_8;
        } else if (depthBits > 0) {
            pixFormat = GL11C.GL_DEPTH_COMPONENT;
            pixType = GL11C.GL_FLOAT;
        } else if (redType == GL11C.GL_INT || redType == GL11C.GL_UNSIGNED_INT) {
            pixFormat = GL30C.GL_RED_INTEGER;
            pixType = redType;
        } else {
            pixFormat = GL11C.GL_RGBA;
            pixType = GL11C.GL_FLOAT;
        }

        // Bounded to 16 reads so a context that keeps reporting errors cannot loop forever.
        for (int i = 0; i < 16 && GL11C.glGetError() != GL11C.GL_NO_ERROR; i++) { /* drain stale errors so the check below is precise */ }
        int t = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, fmt, w, h, 0, pixFormat, pixType, (ByteBuffer) null);
        // A single level with nearest filtering keeps the texture complete without mipmaps.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        // Any error from allocation or parameters becomes an exception, which ensureCache reports
        // through fail.
        int err = GL11C.glGetError();
        if (err != GL11C.GL_NO_ERROR) {
            throw new IllegalStateException("texture " + index + " format 0x" + Integer.toHexString(fmt)
                + " (" + w + "x" + h + ") GL error 0x" + Integer.toHexString(err));
        }
        return t;
    }

    /** Straight GPU-to-GPU copy, source texture → destination texture. */
    private static void copy(int[] from, int[] to) {
        for (int i = 0; i < 16 && GL11C.glGetError() != GL11C.GL_NO_ERROR; i++) { /* drain stale errors */ }
        for (int i = 0; i < from.length; i++) {
            // Copies the resolution-square of level 0 for each texture; to must be at least as
            // long as from.
            GL43C.glCopyImageSubData(from[i], GL11C.GL_TEXTURE_2D, 0, 0, 0, 0,
                to[i], GL11C.GL_TEXTURE_2D, 0, 0, 0, 0,
                resolution, resolution, 1);
        }
        int err = GL11C.glGetError();
        // An error latches the cache off; copies already issued are not undone.
        if (err != GL11C.GL_NO_ERROR) fail("GPU copy (GL error 0x" + Integer.toHexString(err) + ")", null);
    }

    /**
     * Disables the cache for the session and drops both the display and build state.
     */
    private static void fail(String what, Throwable t) {
        failed = true;
        displayValid = false;
        building = false;
        // Reflection wraps the real exception — surface the root cause.
        Throwable root = t;
        while (root != null && root.getCause() != null) root = root.getCause();
        failReason = what + (root != null ? " : " + root : "");
        // The full throwable, possibly null, is logged with its stack.
        ShadowLOD.LOG.error("[ShadowLOD] shadow cache disabled ({})", failReason, t);
    }
}
