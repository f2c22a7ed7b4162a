/*
 * Decides, for each entity, block entity and particle, whether its vanilla draw is skipped (true)
 * or kept (false). Every path returns false while RenderManager is not running. During a shadow
 * pass, entities and block entities are judged only by ShadowCulling.classify with their own
 * distance limit. Otherwise a squared maximum-distance cut runs first, then an occlusion query
 * through RenderManager.isBoxOccluded, gated by settings and a safe distance. Far non-player
 * entities may then be drawn by Impostors.tryDraw. Test and cull counters on RenderManager and
 * ShadowCulling are bumped as decisions are made.
 */
package fr.lorvetix.shadowlod.core;

import fr.lorvetix.shadowlod.compat.ShaderProfile;
import fr.lorvetix.shadowlod.compat.ShadowCulling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.extensions.IForgeBlockEntity;

public final class ObjectCulling {

    public static boolean shouldCullEntity(final Entity entity, final double camX, final double camY, final double camZ) {
        if (!RenderManager.isRunning()) return false;
        final Minecraft mc = Minecraft.m_91087_();
        // Entities belonging to a level other than the client's current one are never culled.
        if (entity.m_9236_() != mc.f_91073_) return false;

        // The camera entity and the local player are never culled.
        final Entity subject = mc.m_91288_();
        if (entity == subject || entity == mc.f_91074_) return false;
        // Nor is anything riding together with the local player.
        if (mc.f_91074_ != null && (entity.m_20363_(mc.f_91074_) || mc.f_91074_.m_20365_(entity))) {
            return false;
        }

        final AABB box = entity.m_6921_();

        // Shadow pass: classification by ShadowCulling only.
        if (ShadowCulling.isShadowPass()) {
            // The shadow pass returns here, so the glowing, distance and impostor rules never
            // apply to it. Any classify result but KEEP means cull.
            if (!Settings.shadowOptimizations || !ShaderProfile.anyShadowOpts()) return false;
            ShadowCulling.entitiesTested++;
            final boolean shadowCull =
                    ShadowCulling.classify(box.f_82288_, box.f_82289_, box.f_82290_,
                                           box.f_82291_, box.f_82292_, box.f_82293_,
                                           Settings.shadowEntityDistance) != ShadowCulling.KEEP;
            if (shadowCull) ShadowCulling.entitiesCulled++;
            return shadowCull;
        }

        final boolean isPlayer = entity instanceof Player;
        if (mc.m_91314_(entity)) return false; // glowing entities stay visible
        final double d2 = entity.m_20275_(camX, camY, camZ);
        // Players are exempt from this hard distance cut, and a threshold of zero or less disables
        // it; the cull is counted without running an occlusion test.
        if (!isPlayer && Settings.maxEntityDistanceSq > 0.0 && d2 > Settings.maxEntityDistanceSq) {
            RenderManager.entitiesCulled++;
            return true;
        }
        // Occlusion is tried only when culling is enabled and the renderer is active. The entity's
        // f_19811_ flag must be clear or overridden by ignoreNoCulling, and players need
        // cullPlayers. The entity must also be at least the safe distance away, where a safe
        // distance of zero or less sets no minimum.
        if (Settings.cullEntities && RenderManager.isActive()
                && (!entity.f_19811_ || Settings.ignoreNoCulling)
                && (!isPlayer || Settings.cullPlayers)
                && (Settings.safeDistanceSq <= 0.0 || d2 >= Settings.safeDistanceSq)) {
            RenderManager.entitiesTested++;
            if (RenderManager.isBoxOccluded(box.f_82288_, box.f_82289_, box.f_82290_,
                                            box.f_82291_, box.f_82292_, box.f_82293_)) {
                RenderManager.entitiesCulled++;
                return true;
            }
        }
        // Impostor: skip the vanilla draw when a ready billboard covers it;
        // tryDraw queues the capture itself in every other case.
        if (!isPlayer && Settings.impostorDistanceSq > 0.0 && d2 > Settings.impostorDistanceSq) {
            // Occluded entities have already returned, so impostors are only drawn or queued for
            // entities that passed the occlusion test. A true result means a billboard was
            // emitted, or had already been emitted this frame, so the vanilla render is dropped.
            return Impostors.tryDraw(entity, camX, camY, camZ);
        }
        return false;
    }

    public static boolean shouldCullBlockEntity(final BlockEntity blockEntity) {
        if (!RenderManager.isRunning()) return false;
        final Minecraft mc = Minecraft.m_91087_();
        if (blockEntity.m_58904_() != mc.f_91073_) return false;

        final AABB box = blockEntity.getRenderBoundingBox();
        // A null box, the Forge infinite-extent box, or a box larger than 256 on any of the three
        // measured extents is never culled.
        if (box == null || box == IForgeBlockEntity.INFINITE_EXTENT_AABB
                || box.m_82362_() > 256.0 || box.m_82376_() > 256.0 || box.m_82385_() > 256.0) return false;

        // Same shadow-pass routing as for entities, but with the block-entity distance limit and
        // the block-entity counters.
        if (ShadowCulling.isShadowPass()) {
            if (!Settings.shadowOptimizations || !ShaderProfile.anyShadowOpts()) return false;
            ShadowCulling.beTested++;
            final boolean shadowCull =
                    ShadowCulling.classify(box.f_82288_, box.f_82289_, box.f_82290_,
                                           box.f_82291_, box.f_82292_, box.f_82293_,
                                           Settings.shadowBlockEntityDistance) != ShadowCulling.KEEP;
            if (shadowCull) ShadowCulling.beCulled++;
            return shadowCull;
        }

        // Squared distance from the camera to the nearest point of the box.
        final double cx = RenderManager.camX();
        final double cy = RenderManager.camY();
        final double cz = RenderManager.camZ();
        // Clamping the camera coordinate into the box gives the nearest point on that axis. For
        // example, camera x=10 and a box spanning 0..4 clamp to 4, so px=-6. A camera inside the
        // box's span gives 0 on that axis.
        final double px = Math.max(box.f_82288_, Math.min(cx, box.f_82291_)) - cx;
        final double py = Math.max(box.f_82289_, Math.min(cy, box.f_82292_)) - cy;
        final double pz = Math.max(box.f_82290_, Math.min(cz, box.f_82293_)) - cz;
        final double d2 = px * px + py * py + pz * pz;

        if (Settings.maxBlockEntityDistanceSq > 0.0 && d2 > Settings.maxBlockEntityDistanceSq) {
            RenderManager.beCulled++;
            return true;
        }
        if (!Settings.cullBlockEntities || !RenderManager.isActive()) return false;
        // No separate check for a non-positive safe distance is needed here, because d2 is never
        // negative and the comparison is then always false.
        if (d2 < Settings.safeDistanceSq) return false;

        RenderManager.beTested++;
        final boolean occluded = RenderManager.isBoxOccluded(box.f_82288_, box.f_82289_, box.f_82290_,
                                                             box.f_82291_, box.f_82292_, box.f_82293_);
        if (occluded) RenderManager.beCulled++;
        return occluded;
    }

    /**
     * Distance is measured from the particle's center; the occlusion test uses
     * its box grown by 0.25 on every side.
     */
    public static boolean shouldCullParticle(final Particle particle) {
        if (!Settings.cullParticles || !RenderManager.isRunning()) return false;
        final AABB box = particle.m_107277_();

        if (Settings.maxParticleDistanceSq > 0.0) {
            // For example, a box spanning 0..1 on x with the camera at x=10 gives dx=-9.5.
            final double dx = (box.f_82288_ + box.f_82291_) * 0.5 - RenderManager.camX();
            final double dy = (box.f_82289_ + box.f_82292_) * 0.5 - RenderManager.camY();
            final double dz = (box.f_82290_ + box.f_82293_) * 0.5 - RenderManager.camZ();
            if (dx * dx + dy * dy + dz * dz > Settings.maxParticleDistanceSq) {
                RenderManager.partCulled++;
                return true;
            }
        }
        // The distance cut above applies to every particle; only particles whose own shouldCull
        // returns true reach the occlusion test.
        if (!RenderManager.isActive() || !particle.shouldCull()) return false;

        RenderManager.partTested++;
        final boolean occluded = RenderManager.isBoxOccluded(
                box.f_82288_ - 0.25, box.f_82289_ - 0.25, box.f_82290_ - 0.25,
                box.f_82291_ + 0.25, box.f_82292_ + 0.25, box.f_82293_ + 0.25);
        if (occluded) RenderManager.partCulled++;
        return occluded;
    }

    private ObjectCulling() {
    }
}
