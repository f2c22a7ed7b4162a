/*
 * Times successive onFrame() calls, keeps an exponential moving average of frame time and flags
 * spikes. A spike starts a cooldown of frames, and while it lasts the budget methods return the
 * smaller spike limits when the governor is enabled and rendering is running. All state is static.
 */
package fr.lorvetix.shadowlod.core;

public final class FrameGovernor {
    private static long lastNanos;
    private static double emaMs = 16.0;
    private static int cooldown;

    public static double lastFrameMs;
    public static int spikes;

    public static void onFrame() {
        long now = System.nanoTime();
        if (lastNanos != 0L) {
            double ms = (now - lastNanos) / 1_000_000.0;
            lastFrameMs = ms;
            // Frames of 250 ms or longer are left out of spike detection and
            // the running average.
            if (ms < 250.0) {
                // E.g. with an average of 16 ms and a factor of 2, a frame must exceed 32 ms and
                // spikeMinMs.
                boolean spike = ms > emaMs * Settings.spikeFactor && ms > Settings.spikeMinMs;
                if (spike) {
                    cooldown = Settings.spikeCooldownFrames;
                    spikes++;
                } else if (cooldown > 0) {
                    cooldown--;
                }
                // Weight 0.05: an average of 16 ms and a 36 ms frame give 17 ms.
                emaMs += (ms - emaMs) * 0.05;
            }
        }
        lastNanos = now;
    }

    public static boolean inSpike() {
        return cooldown > 0;
    }

    public static double averageMs() {
        return emaMs;
    }

    public static int uploadBudget() {
        if (!Settings.spikeGovernor || !RenderManager.isRunning()) {
            return Integer.MAX_VALUE;
        }
        int b = inSpike() ? Settings.spikeUploadsPerFrame : Settings.maxUploadsPerFrame;
        // A zero or negative setting means unlimited.
        return b <= 0 ? Integer.MAX_VALUE : b;
    }

    public static int schedulingBudget(int original) {
        if (!Settings.spikeGovernor || !RenderManager.isRunning()) {
            return original;
        }
        return inSpike() ? Math.min(original, Settings.spikeSchedulingBudget) : original;
    }

    private FrameGovernor() {
    }
}
