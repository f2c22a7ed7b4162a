// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.pipeline.PipelineManager), not Oculus's code.
package net.irisshaders.iris.pipeline;

public class PipelineManager {

    private IrisRenderingPipeline pipeline;

    /** The shader pack's pipeline, null while shaders are off. */
    public IrisRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    public void setPipeline(IrisRenderingPipeline pipeline) {
        this.pipeline = pipeline;
    }
}
