// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.Iris), not Oculus's code: the active shader pack, if any.
package net.irisshaders.iris;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shadows.ShadowRenderer;

public final class Iris {

    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    private static String currentPackName;

    public static final IrisApi API = new IrisApi() {
        @Override
        public boolean isShaderPackInUse() {
            return PIPELINE_MANAGER.getPipelineNullable() != null;
        }

        @Override
        public boolean isRenderingShadowPass() {
            return ShadowRenderer.ACTIVE;
        }
    };

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    public static String getCurrentPackName() {
        return currentPackName;
    }

    /** Turns a pack on with the pipeline it compiled to, or shaders off with nulls. */
    public static void setShaderPack(String name, IrisRenderingPipeline pipeline) {
        currentPackName = name;
        PIPELINE_MANAGER.setPipeline(pipeline);
    }

    private Iris() {
    }
}
