package fr.lorvetix.shadowlod.core;

import net.minecraft.client.Minecraft;

//Closed-loop auto-tune; lowers/raises the scale based on the measured frame time
public final class AutoTune {
    public static float scale = 1.0F;
    private static int counter;

    public static void update() { //call every frame
        if (!Settings.autoTune || !RenderManager.isRunning() || Settings.targetFps <= 0) {
            scale = 1.0F; //no ceiling when off = maximum quality
            return;
        }

        //ignore an inactive window: its frame times would skew the average
        if (!Minecraft.m_91087_().m_91302_()) {
            // Resetting the counter makes the first evaluation after refocus wait a full 20 fresh
            // frames.
            counter = 0;
            return;
        }

        //re-evaluate every 20 frames
        if (++counter < 20) return;
        counter = 0;

        double target = 1000.0 / Settings.targetFps; //frame-time
        double avg = FrameGovernor.averageMs();

        // At targetFps 60 the target is 16.67 ms, so the scale drops above 17.67 ms and rises
        // below 17.0 ms. It falls twice as fast as it climbs, and never goes below
        // autoTuneMinScale or above 1.
        if (avg > target * 1.06) scale = Math.max((float) Settings.autoTuneMinScale, scale - 0.05F);
        else if (avg < target * 1.02) scale = Math.min(1.0F, scale + 0.025F);
        //else hold (hysteresis dead band)
    }

    private AutoTune() {}
}
