package fr.lorvetix.shadowlod.mixin;

import fr.lorvetix.shadowlod.compat.ShadowCulling;
import fr.lorvetix.shadowlod.core.Impostors;
import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Render-distance ceiling for non-player living entities on the client.
 *
 * <p>Within {@link Settings#maxEntityDistanceSq} such entities are forced to render; beyond it the
 * normal verdict is left alone. A non-positive value disables the ceiling. Only applies while
 * impostors are active, the render manager is running, and outside the shadow pass.
 */
@Mixin(Entity.class)
public abstract class EntityDistanceMixin {

    /**
     * require = 0 lets the mixin load even when this target is not found.
     */
    @Inject(method = "shouldRenderAtSqrDistance", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void shadowlod$impostorRange(double distanceSq, CallbackInfoReturnable<Boolean> cir) {
        // Any of these conditions leaves vanilla behaviour untouched, including a ceiling of 0 or
        // below.
        if (!Impostors.active() || Settings.maxEntityDistanceSq <= 0.0
                || !RenderManager.isRunning() || ShadowCulling.isShadowPass()) return;
        Object self = this;
        // Players always keep the normal verdict.
        if (!(self instanceof LivingEntity) || self instanceof Player) return;
        if (!((Entity) self).m_9236_().f_46443_) return; // client only
        // Both sides are squared distances. A ceiling of 4096 is 64 blocks, so an entity 60 blocks
        // away (3600) is forced visible.
        if (distanceSq <= Settings.maxEntityDistanceSq) {
            cir.setReturnValue(true);
        }
        // Beyond the ceiling: leave the normal verdict untouched.
    }
}
