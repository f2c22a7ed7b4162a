// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.Vec3), not Mojang's code. Members the mod reads carry their SRG names.
package net.minecraft.world.phys;

public class Vec3 {

    public final double f_82479_; // x
    public final double f_82480_; // y
    public final double f_82481_; // z

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = f_82479_ - x, dy = f_82480_ - y, dz = f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
