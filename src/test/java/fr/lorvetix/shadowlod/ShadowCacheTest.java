package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;

/** The shadow map kept across frames, and the grid that keeps it valid. */
class ShadowCacheTest {

    private static float[] depth(ShadowRenderer shadows) {
        float[] texels = new float[256 * 256];
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, shadows.targets().getDepthTexture().getTextureId());
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, texels);
        return texels;
    }

    @Test
    void rendersThenRestoresAndRebuildsOverSeveralFrames() throws Exception {
        // Sun steps of 5°: the sun holds still through the test.
        Host host = Host.start("shadowCache.sunStepDegrees = 5.0");
        host.level.dayTime = 5900;
        host.wall(24, 8);
        ShadowRenderer shadows = host.cachedShadowPass();
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();

        // A turn past twice shadowCacheMaxRotation (10°) renders at once; then the map is restored.
        host.player.yRot = 25;
        host.frames(1);
        assertEquals(3, host.renderer.shadowLayers);
        int sections = sodium.shadowDrawn.size();
        float[] rendered = depth(shadows);
        float min = 1;
        for (float d : rendered) min = Math.min(min, d);
        assertTrue(min < 1, "the terrain is in the map");
        host.frames(1);
        assertEquals(1, host.renderer.shadowPasses);
        assertEquals(0, host.renderer.shadowSetups + host.renderer.shadowLayers);
        assertArrayEquals(rendered, depth(shadows));

        // A changed scene is rebuilt over shadowRebuildFrames (4), each frame drawing its share.
        host.sections().onSectionRemoved(1, 3, 2);
        Set<RenderSection> all = new HashSet<>();
        int drawn = 0;
        for (int i = 0; i < 4; i++) {
            host.frames(1);
            List<RenderSection> share = sodium.shadowDrawn;
            assertEquals(3, host.renderer.shadowLayers);
            assertTrue(share.size() < sections - 1, share::toString);
            drawn += share.size();
            all.addAll(share);
        }
        assertEquals(all.size(), drawn, "no section drawn twice");
        assertEquals(sections - 1, all.size());
        host.frames(1);
        assertEquals(0, host.renderer.shadowLayers);

        // Targets recreated before a rebuild's last step: the partial map is not kept as the cache.
        host.sections().onSectionRemoved(0, 3, 2);
        host.frames(3);
        Field targets = ShadowRenderer.class.getDeclaredField("targets");
        targets.setAccessible(true);
        targets.set(shadows, new ShadowRenderTargets(256, 2));
        host.frames(2);
        assertEquals(3, host.renderer.shadowLayers);
        host.frames(1);
        assertEquals(0, host.renderer.shadowLayers);

        // 1.5 blocks east stays in the same 16-block shadow grid cell (the pack's own is 2 blocks).
        host.player.setPos(2.0, 64, 0.5);
        host.frames(1);
        assertEquals(0, host.renderer.shadowLayers);
    }
}
