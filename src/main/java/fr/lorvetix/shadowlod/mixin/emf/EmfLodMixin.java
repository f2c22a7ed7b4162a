package fr.lorvetix.shadowlod.mixin.emf;

import fr.lorvetix.shadowlod.compat.EmfCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * EMF's own LOD culling: {@code EMFLODHandler.isLODSkippingThisFrame(modelId)}. We only
 * force the answer when ShadowLOD explicitly wants to override (1=cull / 0=keep); -1 leaves
 * EMF's own logic untouched.
 */
@Pseudo
@Mixin(targets = "traben.entity_model_features.utils.EMFLODHandler", remap = false)
public abstract class EmfLodMixin {

    @Inject(method = "isLODSkippingThisFrame", at = @At("HEAD"), cancellable = true, require = 0)
    private static void shadowlod$lod(String modelId, CallbackInfoReturnable<Boolean> cir) {
        int r = EmfCompat.skipFrame(modelId);
        // A negative result lets EMF's own check run. Any result of 0 or more replaces it, and
        // only exactly 1 reports the model as skipped this frame.
        if (r >= 0) cir.setReturnValue(r == 1);
    }
}
