package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.lorvetix.shadowlod.core.AutoTune;

import org.junit.jupiter.api.Test;

/** Distances scaled down below the target frame rate and back up. */
class AutoTuneTest {

    @Test
    void scalesDownToItsFloorThenBackUpAndHoldsWhileInactive() throws Exception {
        // 20 fps is 50 ms a frame: every 20 frames the scale drops by 0.05 while the average is
        // above 53 ms, down to 0.95, and climbs by 0.025 while it is below 51 ms.
        Host host = Host.start("autoTune.autoTune = true", "autoTune.targetFps = 20", "autoTune.autoTuneMinScale = 0.95");
        host.frames(1);
        frames(host, 20, 100);
        assertEquals(0.95f, AutoTune.scale, 1e-4);
        frames(host, 20, 100);
        assertEquals(0.95f, AutoTune.scale, 1e-4);

        // Fast frames: held while the window is inactive, then a step up.
        host.mc.windowActive = false;
        frames(host, 40, 0);
        assertEquals(0.95f, AutoTune.scale, 1e-4);
        host.mc.windowActive = true;
        frames(host, 20, 0);
        assertEquals(0.975f, AutoTune.scale, 1e-4);
    }

    private static void frames(Host host, int n, long sleepMs) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread.sleep(sleepMs);
            host.frames(1);
        }
    }
}
