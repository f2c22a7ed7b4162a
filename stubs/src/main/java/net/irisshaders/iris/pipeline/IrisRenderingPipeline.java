// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.pipeline.IrisRenderingPipeline), not Oculus's code: a pack's
// render targets and its shadow renderer.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

public class IrisRenderingPipeline {

    private final RenderTargets renderTargets = new RenderTargets();
    private final ShadowRenderer shadowRenderer;

    public IrisRenderingPipeline(ShadowRenderer shadowRenderer) {
        this.shadowRenderer = shadowRenderer;
    }

    public void renderShadows(LevelRenderer levelRenderer, Camera camera) {
        shadowRenderer.renderShadows(levelRenderer, camera);
    }
}
