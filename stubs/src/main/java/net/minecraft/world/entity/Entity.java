// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.Entity), not Mojang's code: position, size, riding and
// the render-distance check. Members the mod calls carry their SRG names; the host's own have plain ones.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    private static int nextId = 1;

    private final int id = nextId++;
    private final Level level;
    /** The entity type's name, which also names its model. */
    public final String type;
    private final float width;
    private final float height;
    private double x, y, z;
    public float yRot;
    public float xRot;
    public boolean f_19811_; // noCulling
    public boolean glowing;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(String type, Level level, float width, float height) {
        this.type = type;
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** distanceToSqr(x, y, z), from the entity's feet. */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(Vec3) */
    public double m_20238_(Vec3 p) {
        return m_20275_(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    /** isVehicle */
    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** hasPassenger */
    public boolean m_20363_(Entity e) {
        return passengers.contains(e);
    }

    /** isPassengerOfSameVehicle: both ride, directly or not, the same bottom vehicle. */
    public boolean m_20365_(Entity e) {
        return rootVehicle() == e.rootVehicle();
    }

    private Entity rootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    /** getBbWidth */
    public float m_20205_() {
        return width;
    }

    /** getBbHeight */
    public float m_20206_() {
        return height;
    }

    /** getPosition(partialTick): this stand-in moves entities only between frames. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(x, y, z);
    }

    /** isRemoved: this stand-in's entities leave a level only by being taken out of its list. */
    public boolean m_213877_() {
        return false;
    }

    /** getBoundingBoxForCulling */
    public AABB m_6921_() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    /** getViewYRot */
    public float m_5675_(float partialTick) {
        return yRot;
    }

    /** shouldRenderAtSqrDistance: drawn within 64 times the box's mean side. */
    public boolean m_6783_(double distanceSq) {
        AABB b = m_6921_();
        double reach = (b.m_82362_() + b.m_82376_() + b.m_82385_()) / 3.0 * 64.0;
        return distanceSq < reach * reach;
    }
}
