// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.render.viewport.Viewport), not Embeddium's code:
// the camera position and the frustum of one pass.
package me.jellysquid.mods.sodium.client.render.viewport;

import net.minecraft.client.renderer.culling.Frustum;

public final class Viewport {

    private final Frustum frustum;

    public Viewport(Frustum frustum) {
        this.frustum = frustum;
    }

    public double x() {
        return frustum.camX();
    }

    public double y() {
        return frustum.camY();
    }

    public double z() {
        return frustum.camZ();
    }

    public boolean isBoxVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return frustum.isVisible(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
