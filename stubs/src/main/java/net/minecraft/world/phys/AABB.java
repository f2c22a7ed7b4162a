// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.AABB), not Mojang's code. Members the mod reads carry their SRG names.
package net.minecraft.world.phys;

public class AABB {

    public final double f_82288_; // minX
    public final double f_82289_; // minY
    public final double f_82290_; // minZ
    public final double f_82291_; // maxX
    public final double f_82292_; // maxY
    public final double f_82293_; // maxZ

    public AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.f_82288_ = Math.min(minX, maxX);
        this.f_82289_ = Math.min(minY, maxY);
        this.f_82290_ = Math.min(minZ, maxZ);
        this.f_82291_ = Math.max(minX, maxX);
        this.f_82292_ = Math.max(minY, maxY);
        this.f_82293_ = Math.max(minZ, maxZ);
    }

    /** getXsize */
    public double m_82362_() {
        return f_82291_ - f_82288_;
    }

    /** getYsize */
    public double m_82376_() {
        return f_82292_ - f_82289_;
    }

    /** getZsize */
    public double m_82385_() {
        return f_82293_ - f_82290_;
    }
}
