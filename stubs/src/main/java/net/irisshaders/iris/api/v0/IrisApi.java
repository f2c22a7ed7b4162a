// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.api.v0.IrisApi), not Oculus's code.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public interface IrisApi {

    static IrisApi getInstance() {
        return Iris.API;
    }

    boolean isShaderPackInUse();

    boolean isRenderingShadowPass();
}
