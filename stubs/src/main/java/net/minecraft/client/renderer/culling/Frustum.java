// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.culling.Frustum), not Mojang's code: JOML's
// frustum test on camera-relative boxes.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.extensions.IForgeBlockEntity;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {

    private final FrustumIntersection intersection;
    private double camX, camY, camZ;

    public Frustum(Matrix4f pose, Matrix4f projection) {
        intersection = new FrustumIntersection(new Matrix4f(projection).mul(pose));
    }

    public void prepare(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    /** Forge's patch: a box of infinite extent is always in view. */
    public boolean isVisible(AABB b) {
        if (b == IForgeBlockEntity.INFINITE_EXTENT_AABB) return true;
        return isVisible(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
    }

    public boolean isVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return intersection.testAab((float) (minX - camX), (float) (minY - camY), (float) (minZ - camZ),
                (float) (maxX - camX), (float) (maxY - camY), (float) (maxZ - camZ));
    }

    public double camX() {
        return camX;
    }

    public double camY() {
        return camY;
    }

    public double camZ() {
        return camZ;
    }
}
