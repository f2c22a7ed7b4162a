/*
 * Checks the mod's debugLeft lines after five frames with f_92063_ on: status, depth,
 * culled-over-tested counts, and the shadow and shader lines. The lines disappear when f_92063_ is
 * off or general.debugInfo is false. With occlusion disabled, the depth line reads "occlusion:
 * off".
 */
package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetix.shadowlod.core.RenderManager;

import java.util.List;

import net.irisshaders.iris.shaderpack.properties.ShadowCullState;

import org.junit.jupiter.api.Test;

/** The F3 lines. */
class DebugScreenTest {

    @Test
    void showsThisFramesFiguresOnlyWithF3OpenAndDebugInfoOn() throws Exception {
        Host host = Host.start("culling.occlusion = true");
        host.wall(24, 64);
        host.sections(-1, 1, 3, 4, -1, 3);
        host.mob(0.5, 64, 40);
        host.mob(0.5, 64, 10);
        host.shaderPack("Pack", false, ShadowCullState.DEFAULT);
        host.mc.f_91066_.f_92063_ = true;
        host.frames(5);
        List<String> left = host.mc.debugLeft;
        assertTrue(left.get(1).startsWith("[ShadowLOD] ON  latency: "), left::toString);
        // 23 and a decimal separator, in the default locale's own digits.
        assertTrue(left.get(2).startsWith("[ShadowLOD] depth: center " + String.format("%.1f", 23.0).substring(0, 3)), left::toString);
        // Counts read culled/tested: one of the two mobs is culled, and no block entities or
        // particles were placed.
        assertEquals("[ShadowLOD] terrain " + RenderManager.lastTerrainCulled + "/" + RenderManager.lastTerrainTested
                + "  entities 1/2  BE 0/0  part 0/0", left.get(3));
        assertTrue(RenderManager.lastTerrainCulled > 0);
        assertTrue(left.contains("[ShadowLOD] shadow optimizations: ON"), left::toString);
        assertTrue(left.contains("[ShadowLOD] shader: Pack, FULL (standard pack)"), left::toString);

        // With F3 closed, or debugInfo off, no line.
        host.mc.f_91066_.f_92063_ = false;
        host.frames(1);
        assertEquals(List.of(), host.mc.debugLeft);
        host.mc.f_91066_.f_92063_ = true;
        host.config("general.debugInfo = false");
        host.frames(1);
        assertEquals(List.of(), host.mc.debugLeft);

        host.config("culling.occlusion = false");
        host.frames(1);
        assertEquals("[ShadowLOD] occlusion: off", host.mc.debugLeft.get(2));
    }
}
