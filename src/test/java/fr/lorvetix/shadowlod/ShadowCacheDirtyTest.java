package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import org.junit.jupiter.api.Test;

/** A rebuilt section tells the shadow cache that the scene changed (a removed one: ShadowCacheTest). */
class ShadowCacheDirtyTest {

    @Test
    void aSectionRebuiltAsEmptyDirtiesTheShadowCache() throws Exception {
        Host host = Host.start("shadowCache.sunStepDegrees = 5.0");
        host.cachedShadowPass();
        assertEquals(0, shadowLayers(host, 3), "restored from the cache");

        // All the blocks of a drawn section are removed: its rebuild comes back empty.
        RenderSection emptied = host.sections().lastWalk.visible.get(0);
        emptied.hasBlocks = false;
        emptied.pendingUpdate = ChunkUpdateType.REBUILD;
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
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
