// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Camera), not Mojang's code.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {

    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot;
    private float yRot;

    /** At the entity's eyes, looking where it looks. */
    public void setup(Entity entity, float partialTick) {
        Vec3 p = entity.m_20318_(partialTick);
        position = new Vec3(p.f_82479_, p.f_82480_ + entity.m_20206_() * 0.9, p.f_82481_);
        xRot = entity.xRot;
        yRot = entity.m_5675_(partialTick);
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getXRot: pitch */
    public float m_90589_() {
        return xRot;
    }

    /** getYRot: yaw */
    public float m_90590_() {
        return yRot;
    }
}
