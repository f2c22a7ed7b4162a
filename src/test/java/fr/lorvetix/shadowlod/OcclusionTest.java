package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A wall 23.5 blocks ahead of the eye, written into the main depth texture; what is behind it
 * is skipped once the depth comes back from the GPU.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OcclusionTest {

    /**
     * Impostors are turned off. Otherwise the mob 40 blocks out, past impostorDistance (32), could
     * be swapped for a picture and leave the entity list for a reason other than occlusion.
     */
    private static final String[] SETTINGS = {"culling.occlusion = true", "distantMobs.impostors = false"};
    /**
     * These are set once in scene() and shared by every ordered test, so no test may replace them.
     */
    private static Host host;
    private static LivingEntity front, behind;
    private static BlockEntity beFront, beBehind;
    private static Particle pFront, pBehind;

    @BeforeAll
    static void scene() throws Exception {
        host = Host.start(SETTINGS);
        host.wall(24, 64);
        host.sections(-1, 1, 3, 4, -1, 3);
        front = host.mob(0.5, 64, 12);
        behind = host.mob(0.5, 64, 40);
        beFront = host.blockEntity(0, 64, 10);
        beBehind = host.blockEntity(0, 64, 30);
        pFront = host.particle(0.5, 65, 10);
        pBehind = host.particle(0.5, 65, 30);
        // The front objects sit at z 10 to 12 and the back ones at z 30 to 40, on either side of
        // the wall. Twelve frames give the depth read-back time to return before any test checks
        // culling.
        host.frames(12);
    }

    /**
     * Matches on chunk coordinates and returns null when the list has no such section, so
     * assertNull means the section was not drawn or not visited.
     */
    private static RenderSection section(List<RenderSection> list, int x, int y, int z) {
        return list.stream().filter(s -> s.getChunkX() == x && s.getChunkY() == y && s.getChunkZ() == z).findFirst().orElse(null);
    }

    private static List<RenderSection> drawn() {
        return SodiumWorldRenderer.instanceNullable().drawn;
    }

    /**
     * Scheduling a terrain update forces a new section traversal, so a changed traversal setting
     * shows up in the frames that follow.
     */
    private static void walk(int frames) {
        SodiumWorldRenderer.instanceNullable().scheduleTerrainUpdate();
        host.frames(frames);
    }

    @Test
    @Order(1)
    void skipsWhatIsBehindTheWall() {
        assertEquals(List.of(front), host.renderer.entities);
        assertEquals(List.of(beFront), host.renderer.blockEntities);
        assertEquals(List.of(pFront), host.mc.particleEngine.rendered);
        assertTrue(section(drawn(), 0, 4, 0) != null && section(drawn(), 0, 4, 1) != null);
        // Chunk z 2 covers blocks 32 to 47 and lies entirely behind the wall at about z 24, so it
        // is dropped. Chunks 0 and 1 contain the camera and the wall, so they stay.
        assertNull(section(drawn(), 0, 4, 2));
    }

    @Test
    @Order(2)
    void exemptionsStayVisibleBehindTheWall() throws Exception {
        // ignoreNoCulling is set to false, so the flag set on the second mob is honoured.
        host.config("culling.occlusion = true", "distantMobs.impostors = false", "culling.ignoreNoCulling = false");
        LivingEntity glowing = host.mob(2.5, 64, 40), noCulling = host.mob(-2.5, 64, 40);
        glowing.glowing = true;
        noCulling.f_19811_ = true;
        BlockEntity huge = new BlockEntity("beacon", host.level, 3, 64, 30) {
            @Override
            public AABB getRenderBoundingBox() {
                return INFINITE_EXTENT_AABB;
            }
        };
        host.level.blockEntities.add(huge);
        host.particle(-2.5, 65, 30).cull = false;
        host.frames(2);
        assertTrue(host.renderer.entities.containsAll(List.of(glowing, noCulling)));
        assertTrue(host.renderer.blockEntities.contains(huge));
        // This counts pFront plus the particle with cull off, while pBehind is still hidden.
        assertEquals(2, host.mc.particleEngine.rendered.size());
        // The two mobs are removed so the entity lists in later tests are not affected; the beacon
        // and the uncullable particle stay in the scene.
        host.level.entities.removeAll(List.of(glowing, noCulling));
    }

    @Test
    @Order(3)
    void prunedTraversalStopsAtHiddenSections() throws Exception {
        host.config("culling.occlusion = true", "distantMobs.impostors = false", "culling.deferOccludedRebuilds = false");
        walk(1);
        assertTrue(section(host.sections().lastWalk.visited, 0, 4, 3) != null);
        host.config("culling.occlusion = true", "distantMobs.impostors = false", "culling.deferOccludedRebuilds = false",
                "culling.pruneTraversal = true");
        walk(1);
        List<RenderSection> visited = host.sections().lastWalk.visited;
        assertTrue(section(visited, 0, 4, 2) != null);
        assertNull(section(visited, 0, 4, 3));
    }

    @Test
    @Order(4)
    void deferredRebuildsWaitUnlessImportant() throws Exception {
        host.config(SETTINGS);
        RenderSection rebuild = host.sections().onSectionAdded(0, 4, 2);
        RenderSection important = host.sections().onSectionAdded(-1, 4, 2);
        RenderSection initial = host.sections().onSectionAdded(0, 3, 2);
        rebuild.pendingUpdate = ChunkUpdateType.REBUILD;
        important.pendingUpdate = ChunkUpdateType.IMPORTANT_REBUILD;
        // All three sections lie behind the wall. A plain REBUILD stays pending, while
        // IMPORTANT_REBUILD and the new section's initial build are processed.
        walk(3);
        assertEquals(ChunkUpdateType.REBUILD, rebuild.pendingUpdate);
        assertNull(important.pendingUpdate);
        assertNull(initial.pendingUpdate);

        host.config("culling.occlusion = true", "distantMobs.impostors = false", "culling.deferInitialBuilds = true");
        RenderSection deferred = host.sections().onSectionAdded(-1, 3, 2);
        walk(3);
        // With deferInitialBuilds on, a section added behind the wall keeps its pending
        // INITIAL_BUILD.
        assertEquals(ChunkUpdateType.INITIAL_BUILD, deferred.pendingUpdate);
    }

    @Test
    @Order(5)
    void aCameraJumpCullsNothingForThatFrame() throws Exception {
        host.config(SETTINGS);
        host.frames(2);
        host.player.setPos(5.5, 64, 0.5);
        host.frames(1);
        // The 5-block move counts as a jump, so nothing is culled on that frame. Three more frames
        // let depth for the new position come back, and then `behind` is hidden again.
        assertTrue(host.renderer.entities.contains(behind));
        host.frames(3);
        assertFalse(host.renderer.entities.contains(behind));
    }

    @Test
    @Order(6)
    void nothingNearTheCameraIsHidden() throws Exception {
        // The player is still at x 5.5 from test 5. Chunk z 2 is two sections from the camera's
        // chunk, so it is inside the radius of 3 and is kept despite the wall.
        host.config("culling.occlusion = true", "distantMobs.impostors = false",
                "culling.safeDistance = 40.0", "culling.safeSectionRadius = 3");
        walk(2);
        assertTrue(host.renderer.entities.contains(behind));
        assertTrue(host.renderer.blockEntities.contains(beBehind));
        assertTrue(section(drawn(), 0, 4, 2) != null);
    }
}
