// Stand-in for Entity Model Features (EMF) (traben.entity_model_features.config.EMFConfig), not EMF's code: its options.
package traben.entity_model_features.config;

public class EMFConfig {

    public boolean retainDetailOnLowFps = true;
    public boolean retainDetailOnLargerMobs = true;
    public boolean animationFrameSkipDuringIrisShadowPass = false;
    /** Blocks per step of animation level of detail; 0 turns it off. */
    public int animationLODDistance = 20;
}
