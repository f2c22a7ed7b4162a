package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.lorvetix.shadowlod.core.AutoTune;

import org.junit.jupiter.api.Test;

/** Job 10: distances scaled down below the target frame rate and back up. */
class AutoTuneTest {

    @Test
    void scalesDownToItsFloorThenBackUpAndHoldsWhileInactive() throws Exception {
        // Frames 5 ms apart miss 500 fps: every 20 frames the scale drops by 0.05, down to 0.9.
        Host host = Host.start("autoTune.autoTune = true", "autoTune.targetFps = 500", "autoTune.autoTuneMinScale = 0.9");
        slowFrames(host, 20);
        assertEquals(0.95f, AutoTune.scale, 1e-4);
        slowFrames(host, 40);
        assertEquals(0.9f, AutoTune.scale, 1e-4);

        // Every frame beats 10 fps: it climbs by 0.025.
        host.config("autoTune.autoTune = true", "autoTune.targetFps = 10", "autoTune.autoTuneMinScale = 0.9");
        host.frames(20);
        assertEquals(0.925f, AutoTune.scale, 1e-4);

        host.mc.windowActive = false;
        host.frames(40);
        assertEquals(0.925f, AutoTune.scale, 1e-4);
    }

    private static void slowFrames(Host host, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread.sleep(5);
            host.frames(1);
        }
    }
}
