package fr.lorvetix.shadowlod.mixin.oculus;

import fr.lorvetix.shadowlod.compat.ShaderProfile;
import fr.lorvetix.shadowlod.compat.ShadowCache;
import fr.lorvetix.shadowlod.core.Settings;
import fr.lorvetix.shadowlod.core.ShadowThrottle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Iris ShadowRenderer: whole-pass throttle + cache/grid/sun. All @Pseudo and
 * require=0 so the mod stays inert without Iris loaded; guarded on the shader profile.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class ShadowRendererMixin {

    /** Whole-pass throttle, only when the shader profile allows full shadow optimizations. */
    @Inject(method = "renderShadows", at = @At("HEAD"), cancellable = true, require = 0)
    private void shadowlod$begin(CallbackInfo ci) {
        // Runs before the throttle check, so the profile sees this renderer even on passes that
        // get cancelled.
        ShaderProfile.onShadowRenderer(this);
        if (Settings.shadowOptimizations && ShaderProfile.fullShadowOpts() && ShadowThrottle.shouldSkip()) {
            ci.cancel();
            return;
        }
        ShadowCache.decide(this);
    }

    /**
     * Raise the shadow model-view interval to at least the configured grid size, so the
     * shadow view stays constant across small sun movements. Only with our shadow cache on.
     */
    @ModifyVariable(method = "createShadowModelView", at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 0)
    private static float shadowlod$grid(float interval) {
        if (ShadowCache.enabled() && Settings.shadowGridSize > 0) {
            // max never lowers the interval, so a grid size below the shader's own interval
            // changes nothing.
            return Math.max(interval, Settings.shadowGridSize);
        }
        return interval;
    }

    /**
     * Quantize the sun shadow angle to a step of {@code sunStepDegrees}, so consecutive
     * frames share an identical sun angle. Only with our shadow cache on.
     */
    @Inject(method = "getShadowAngle", at = @At("RETURN"), cancellable = true, require = 0)
    private static void shadowlod$quantizeSun(CallbackInfoReturnable<Float> cir) {
        if (!ShadowCache.enabled()) return;
        // Dividing degrees by 360 gives the step as a fraction of a full turn.
        float step = Settings.sunStepDegrees / 360.0f;
        // A zero or negative step turns quantizing off and avoids dividing by zero below.
        if (step <= 0.0f) return;
        float angle = cir.getReturnValueF();
        // Rounds to the nearest multiple of step, halves upward. For example, 2 degrees gives a
        // step of about 0.005556, and 0.2513 / step is about 45.23, which rounds to 45 and returns
        // 0.25.
        cir.setReturnValue((float) (Math.floor(angle / step + 0.5) * step));
    }
}
