// Stand-in for Entity Model Features (EMF) (traben.entity_model_features.utils.EMFLODHandler), not EMF's code: EMF's own
// animation level of detail. A model animates one frame in n+1, n being how many steps of
// animationLODDistance blocks the entity is from the camera.
package traben.entity_model_features.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import traben.entity_model_features.EMF;
import traben.entity_model_features.models.animation.state.EMFState;

public final class EMFLODHandler {

    public static boolean isLODSkippingThisFrame(String modelId) {
        Entity e = EMFState.emfEntity();
        int step = EMF.config().getConfig().animationLODDistance;
        if (e == null || step <= 0) return false;
        Minecraft mc = Minecraft.m_91087_();
        int n = (int) (Math.sqrt(e.m_20238_(mc.f_91063_.m_109153_().m_90583_())) / step);
        return n > 0 && mc.frames % (n + 1) != 0;
    }

    private EMFLODHandler() {
    }
}
