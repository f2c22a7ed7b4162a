// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.targets.DepthTexture), not Oculus's code.
package net.irisshaders.iris.targets;

public class DepthTexture {

    private final int id;

    public DepthTexture(int id) {
        this.id = id;
    }

    public int getTextureId() {
        return id;
    }
}
