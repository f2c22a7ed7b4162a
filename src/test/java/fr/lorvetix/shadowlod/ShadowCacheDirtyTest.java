package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;

import org.junit.jupiter.api.Test;

/** Job 9: a rebuilt or removed section tells the shadow cache that the scene changed. */
class ShadowCacheDirtyTest {

    @Test
    void rebuiltOrRemovedSectionsDirtyTheShadowCache() throws Exception {
        Host host = Host.start("shadowCache.sunStepDegrees = 5.0");
        host.cachedShadowPass();
        assertEquals(0, shadowLayers(host, 3), "restored from the cache");

        host.sections().onSectionAdded(0, 3, 1).pendingUpdate = ChunkUpdateType.REBUILD;
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
        assertTrue(shadowLayers(host, 3) > 0);
        host.frames(10);
        assertEquals(0, shadowLayers(host, 3), "restored from the cache");

        host.sections().onSectionRemoved(1, 3, 2);
        assertTrue(shadowLayers(host, 3) > 0);
    }

    private static int shadowLayers(Host host, int frames) {
        int layers = 0;
        for (int i = 0; i < frames; i++) {
            host.frames(1);
            layers += host.renderer.shadowLayers;
        }
        return layers;
    }
}
