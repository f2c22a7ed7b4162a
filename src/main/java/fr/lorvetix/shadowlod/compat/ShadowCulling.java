package fr.lorvetix.shadowlod.compat;

import fr.lorvetix.shadowlod.ShadowLOD;
import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.joml.Matrix4f;

/**
 * Shadow-pass state and culling decisions.
 *
 * <p>Reads the static {@code ACTIVE}, {@code MODELVIEW} and {@code renderDistance} fields of
 * {@code net.irisshaders.iris.shadows.ShadowRenderer} through {@link VarHandle}s from
 * {@link MethodHandles#publicLookup()}, resolved once. Degrades to {@code false}/{@code null}
 * if the class or fields are absent.
 */
public final class ShadowCulling {
    /**
     * Return codes of classify and classifyTerrain.
     */
    public static final int KEEP = 0;
    public static final int HIDE = 1;
    /** Beyond the shadow distance. */
    public static final int HIDE_PRUNE = 2;

    /**
     * Null when the class or field is absent; init runs only once, so absence is final.
     */
    private static VarHandle activeHandle;
    private static VarHandle modelViewHandle;
    private static VarHandle renderDistanceHandle;
    private static boolean initialized;

    private static void init() {
        // Set first so a failing lookup is not retried on every call.
        initialized = true;
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.shadows.ShadowRenderer");
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            activeHandle = l.findStaticVarHandle(c, "ACTIVE", boolean.class);
            modelViewHandle = l.findStaticVarHandle(c, "MODELVIEW", Matrix4f.class);
            // renderDistance is optional; the other two handles stay usable without it.
            try {
                renderDistanceHandle = l.findStaticVarHandle(c, "renderDistance", int.class);
            } catch (Throwable ignored) {
                renderDistanceHandle = null;
            }
            ShadowLOD.LOG.info("[ShadowLOD] Oculus shadow renderer found");
        } catch (Throwable t) {
            activeHandle = null;
            modelViewHandle = null;
        }
    }

    public static boolean isShadowPassAvailable() {
        if (!initialized) init();
        return activeHandle != null;
    }

    /**
     * Falls back to the other compat check when the handle is missing or the read fails.
     */
    public static boolean isShadowPass() {
        if (!initialized) init();
        if (activeHandle != null) {
            try {
                return (boolean) activeHandle.get();
            } catch (Throwable ignored) {
            }
        }
        return IrisCompat.isShadowPass();
    }

    /** The pack's shadow render distance in blocks (chunks × 16), or -1 if unknown. */
    public static double packShadowDistance() {
        if (!initialized) init();
        if (renderDistanceHandle == null) return -1;
        try {
            int chunks = (int) renderDistanceHandle.get();
            // Non-positive chunk counts mean unknown; 8 chunks gives 128 blocks.
            return chunks > 0 ? chunks * 16.0 : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * The horizontal reach the shadow pass's terrain is culled to, in blocks; 0 means no limit.
     */
    public static double effectiveTerrainDistance() {
        // A positive manual distance overrides the pack. Pack 128 blocks at 50% gives 64 + 16 = 80
        // blocks.
        double manual = Settings.shadowTerrainDistance;
        if (manual > 0) return manual;
        double pack = packShadowDistance();
        if (pack <= 0) return 0;
        return pack * Settings.shadowTerrainPercent / 100.0 + 16.0;
    }

    public static Matrix4f shadowModelView() {
        if (!initialized) init();
        if (modelViewHandle == null) return null;
        try {
            return (Matrix4f) modelViewHandle.get();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Normalized light direction, pointing downward; refreshed once per frame. */
    private static float ldx = 0, ldy = -1, ldz = 0;
    /**
     * -1 so the first call always computes.
     */
    private static long dirFrame = -1;

    private static void updateLightDir() {
        long f = RenderManager.frameIndex();
        if (f == dirFrame) return;
        dirFrame = f;

        Matrix4f mv = null;
        if (modelViewHandle != null) {
            try {
                mv = (Matrix4f) modelViewHandle.get();
            } catch (Throwable ignored) {
            }
        }
        if (mv == null) {
            // No shadow matrix: assume a straight-down light.
            ldx = 0;
            ldy = -1;
            ldz = 0;
            return;
        }
        // The shadow view looks along its -Z axis; take that axis in world space.
        float x = -mv.m02(), y = -mv.m12(), z = -mv.m22();
        // Keep the direction pointing downward.
        if (y > 0) {
            x = -x;
            y = -y;
            z = -z;
        }
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // A degenerate matrix gives a near-zero axis; straight down is used instead of dividing by
        // it.
        if (len < 1e-5f) {
            ldx = 0;
            ldy = -1;
            ldz = 0;
            return;
        }
        ldx = x / len;
        ldy = y / len;
        ldz = z / len;
    }

    /** Classify a world-space AABB for the shadow pass: KEEP, HIDE or HIDE_PRUNE. */
    public static int classify(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double maxDistance) {
        return classify(minX, minY, minZ, maxX, maxY, maxZ, maxDistance, Settings.shadowViewMargin);
    }

    public static int classify(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double maxDistance, float margin) {
        // With any gate off, everything is kept.
        if (!Settings.shadowOptimizations || !RenderManager.isRunning() || !ShaderProfile.anyShadowOpts()) return KEEP;

        // Refreshed at most once per frame.
        updateLightDir();

        // Horizontal distance cap, measured from the camera.
        if (maxDistance > 0) {
            double cx = RenderManager.camX(), cz = RenderManager.camZ();
            // XZ gap from the camera to the box's nearest point, 0 when the camera is inside its
            // footprint; Y is ignored, and the check compares squares to skip a sqrt.
            double dx = Math.max(Math.max(minX - cx, cx - maxX), 0), dz = Math.max(Math.max(minZ - cz, cz - maxZ), 0);
            if (dx * dx + dz * dz > maxDistance * maxDistance) return HIDE_PRUNE;
        }

        // Stretch the box along the light by the cast length, so a caster is kept when its
        // shadow can reach the visible area.
        double L = Settings.shadowCastLength;
        // ld has unit length, so e is L blocks along the light; straight down with L = 32 lowers
        // minY by 32.
        double ex = ldx * L, ey = ldy * L, ez = ldz * L;
        // Min/max keeps the box ordered whatever the sign of each component.
        double eMinX = Math.min(minX, minX + ex), eMaxX = Math.max(maxX, maxX + ex);
        double eMinY = Math.min(minY, minY + ey), eMaxY = Math.max(maxY, maxY + ey);
        double eMinZ = Math.min(minZ, minZ + ez), eMaxZ = Math.max(maxZ, maxZ + ez);

        if (RenderManager.isOutsideCurrentView(eMinX, eMinY, eMinZ, eMaxX, eMaxY, eMaxZ, margin)) {
            return HIDE;
        }

        // Casters whose stretched box is hidden from the camera can't shade anything visible.
        if (RenderManager.isBoxOccluded(eMinX, eMinY, eMinZ, eMaxX, eMaxY, eMaxZ)) {
            return HIDE;
        }
        return KEEP;
    }

    /**
     * Classifies a 16-block section. With the shadow cache on: culls by the terrain distance,
     * hides non-sortable sections outside the current build subset in BUILD mode, and applies
     * view culling if enabled. Otherwise falls back to
     * {@link #classify(double, double, double, double, double, double, double)}.
     */
    public static int classifyTerrain(int sx, int sy, int sz, boolean sortable) {
        // Section to block bounds: sx = -2 gives minX = -32, maxX = -16.
        double minX = sx << 4, minY = sy << 4, minZ = sz << 4;
        double maxX = minX + 16, maxY = minY + 16, maxZ = minZ + 16;
        // Without full optimizations terrain is never culled, even where classify would.
        if (!ShaderProfile.fullShadowOpts()) {
            return KEEP;
        }
        // Cache path: the light-stretched view test only runs when cache view culling is on.
        if (ShadowCache.enabled()) {
            if (!Settings.shadowOptimizations || !RenderManager.isRunning()) return KEEP;
            double d = effectiveTerrainDistance();
            if (d > 0) {
                double cx = RenderManager.camX(), cz = RenderManager.camZ();
                double dx = Math.max(Math.max(minX - cx, cx - maxX), 0), dz = Math.max(Math.max(minZ - cz, cz - maxZ), 0);
                if (dx * dx + dz * dz > d * d) return HIDE_PRUNE;
            }
            // Sortable sections render on every step; only non-sortable ones are split, so each
            // lands in the partial build once.
            if (ShadowCache.mode() == ShadowCache.Mode.BUILD
                && !sortable
                && !ShadowCache.inBuildSubset(sx, sy, sz)) {
                return HIDE;
            }
            if (ShadowCache.viewCulling()) {
                // Distance was already applied above, so 0 disables it inside classify; HIDE_PRUNE
                // collapses to HIDE here.
                return classify(minX, minY, minZ, maxX, maxY, maxZ, 0, Settings.shadowCacheViewMargin) == KEEP ? KEEP : HIDE;
            }
            return KEEP;
        }
        return classify(minX, minY, minZ, maxX, maxY, maxZ, effectiveTerrainDistance());
    }

    public static boolean cacheRestoredThisFrame;
    public static int entitiesTested, entitiesCulled;
    public static int beTested, beCulled;
    public static int terrainTested, terrainCulled;
    /** Last rendered shadow frame, copied when counters reset. */
    public static int lastEntitiesTested, lastEntitiesCulled;
    public static int lastBeTested, lastBeCulled;
    public static int lastTerrainTested, lastTerrainCulled;

    /** Snapshots the frame's counters and resets the entity and block-entity ones. */
    public static void endFrame() {
        // Terrain counters are snapshotted but not reset here.
        cacheRestoredThisFrame = false;
        lastEntitiesTested = entitiesTested;
        lastEntitiesCulled = entitiesCulled;
        lastBeTested = beTested;
        lastBeCulled = beCulled;
        lastTerrainTested = terrainTested;
        lastTerrainCulled = terrainCulled;
        entitiesCulled = entitiesTested = 0;
        beCulled = beTested = 0;
    }

    private ShadowCulling() {
    }
}
