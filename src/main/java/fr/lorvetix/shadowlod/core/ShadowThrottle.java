/*
 * Decides for each shadow render whether to skip it. It renders when culling is not running, when
 * the interval is 1 or less, when the camera moved more than shadowSkipMaxMove, when the sun angle
 * changed by more than 0.002, or once interval frames have passed (one more during a spike). Every
 * 60 frames it copies its counters into the last* fields.
 */
package fr.lorvetix.shadowlod.core;

public final class ShadowThrottle {

    /**
     * Far in the past, so the first check always renders.
     */
    private static long lastRenderFrame = -1000;
    private static double lx, ly, lz;
    private static float lastSun = -1;

    public static int skipped;
    public static int rendered;
    public static int lastSkipped;
    public static int lastRendered;

    private static long statFrame;

    public static boolean shouldSkip() {
        long f = RenderManager.frameIndex();
        if (f - statFrame >= 60) {
            lastSkipped = skipped;
            lastRendered = rendered;
            skipped = 0;
            rendered = 0;
            statFrame = f;
        }
        if (!RenderManager.isRunning() || Settings.shadowUpdateInterval <= 1) {
            mark(f);
            return false;
        }
        int interval = Settings.shadowUpdateInterval;
        if (FrameGovernor.inSpike()) interval++;

        double dx = RenderManager.camX() - lx, dy = RenderManager.camY() - ly, dz = RenderManager.camZ() - lz;
        double max = Settings.shadowSkipMaxMove;
        float sun = RenderManager.sunAngle();
        boolean moved = dx * dx + dy * dy + dz * dz > max * max || Math.abs(sun - lastSun) > 0.002f;

        // E.g. interval 3 after a render at frame 10: frames 11 and 12 are skipped and frame 13
        // renders.
        if (moved || f - lastRenderFrame >= interval) {
            mark(f);
            return false;
        }
        skipped++;
        return true;
    }

    private static void mark(long f) {
        lastRenderFrame = f;
        lx = RenderManager.camX();
        ly = RenderManager.camY();
        lz = RenderManager.camZ();
        lastSun = RenderManager.sunAngle();
        rendered++;
    }

    private ShadowThrottle() {
    }
}
