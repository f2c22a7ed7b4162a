// Stand-in for Entity Model Features (EMF) (traben.entity_model_features.EMF), not EMF's code.
package traben.entity_model_features;

import traben.entity_model_features.config.EMFConfig;
import traben.tconfig.TConfigHandler;

public final class EMF {

    private static final TConfigHandler<EMFConfig> CONFIG = new TConfigHandler<>(new EMFConfig());

    public static TConfigHandler<EMFConfig> config() {
        return CONFIG;
    }

    private EMF() {
    }
}
