// Stand-in for Entity Model Features (EMF) (traben.entity_model_features.models.animation.state.EMFState), not EMF's code: the
// entity whose model EMF is animating now.
package traben.entity_model_features.models.animation.state;

import net.minecraft.world.entity.Entity;

public final class EMFState {

    private static Entity entity;

    public static Entity emfEntity() {
        return entity;
    }

    public static void setEntity(Entity e) {
        entity = e;
    }

    private EMFState() {
    }
}
