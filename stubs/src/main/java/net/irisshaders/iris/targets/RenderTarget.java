// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.targets.RenderTarget), not Oculus's code.
package net.irisshaders.iris.targets;

public class RenderTarget {

    private final int mainTexture;

    public RenderTarget(int mainTexture) {
        this.mainTexture = mainTexture;
    }

    public int getMainTexture() {
        return mainTexture;
    }
}
