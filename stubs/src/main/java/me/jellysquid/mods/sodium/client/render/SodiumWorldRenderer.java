// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer), not Embeddium's code:
// Embeddium's terrain renderer, which replaces the level renderer's setup and chunk layers.
package me.jellysquid.mods.sodium.client.render;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class SodiumWorldRenderer {

    private static SodiumWorldRenderer instance;

    private final RenderSectionManager renderSectionManager = new RenderSectionManager();
    private boolean needsUpdate = true;
    private Vec3 lastPosition;
    private float lastYaw, lastPitch;
    private int frame;
    /** How often a terrain update was asked for. */
    public int terrainUpdatesScheduled;
    /** Sections the solid layer drew this frame, per pass. */
    public final List<RenderSection> drawn = new ArrayList<>();
    public final List<RenderSection> shadowDrawn = new ArrayList<>();

    public SodiumWorldRenderer() {
        instance = this;
    }

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    public RenderSectionManager getRenderSectionManager() {
        return renderSectionManager;
    }

    public void scheduleTerrainUpdate() {
        needsUpdate = true;
        terrainUpdatesScheduled++;
    }

    /**
     * The setup of a pass: the shadow pass always walks; the main pass walks when asked to or when
     * the camera moved or turned, then uploads finished builds and starts new ones.
     */
    public void setupTerrain(Camera camera, Viewport viewport, float searchDistance, boolean shadowPass) {
        int f = frame++;
        if (shadowPass) {
            renderSectionManager.update(viewport, searchDistance, f, true);
            return;
        }
        Vec3 p = camera.m_90583_();
        boolean moved = lastPosition == null || p.distanceToSqr(lastPosition.f_82479_, lastPosition.f_82480_, lastPosition.f_82481_) > 0
                || camera.m_90590_() != lastYaw || camera.m_90589_() != lastPitch;
        if (needsUpdate || moved) {
            needsUpdate = false;
            lastPosition = p;
            lastYaw = camera.m_90590_();
            lastPitch = camera.m_90589_();
            renderSectionManager.update(viewport, searchDistance, f, false);
        }
        renderSectionManager.uploadChunks();
        // New geometry changes what the walk can see.
        if (renderSectionManager.uploads > 0) needsUpdate = true;
        renderSectionManager.updateChunks(false);
    }

    /** Draws the sections of the pass's last walk; the solid layer records them. */
    public void drawChunkLayer(boolean solid, boolean shadowPass) {
        if (solid) (shadowPass ? shadowDrawn : drawn).addAll((shadowPass ? renderSectionManager.lastShadowWalk : renderSectionManager.lastWalk).visible);
    }

    /** Starts a frame's record of what was drawn. */
    public void clearDrawn() {
        drawn.clear();
        shadowDrawn.clear();
    }
}
