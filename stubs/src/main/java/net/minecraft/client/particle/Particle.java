// Stand-in for Minecraft 1.20.1 (net.minecraft.client.particle.Particle), not Mojang's code: a small camera-facing
// quad at a point.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class Particle {

    private static final float SIZE = 0.1f;

    private final double x, y, z;
    /** Forge's shouldCull() answer for this particle. */
    public boolean cull = true;

    public Particle(ClientLevel level, double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getBoundingBox */
    public AABB m_107277_() {
        return new AABB(x - SIZE, y - SIZE, z - SIZE, x + SIZE, y + SIZE, z + SIZE);
    }

    /** Forge: false keeps the particle out of frustum and other culling. */
    public boolean shouldCull() {
        return cull;
    }

    /** render: one quad, camera-relative. */
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 c = camera.m_90583_();
        float px = (float) (x - c.f_82479_), py = (float) (y - c.f_82480_), pz = (float) (z - c.f_82481_);
        Matrix4f pose = new Matrix4f();
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] k : corners) {
            consumer.m_252986_(pose, px + k[0] * SIZE, py + k[1] * SIZE, pz).m_7421_((k[0] + 1) / 2, (k[1] + 1) / 2).m_5752_();
        }
    }
}
