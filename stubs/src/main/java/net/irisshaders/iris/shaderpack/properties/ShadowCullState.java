// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.shaderpack.properties.ShadowCullState), not Oculus's code.
package net.irisshaders.iris.shaderpack.properties;

/** How a pack asks for its shadow pass to be culled. */
public enum ShadowCullState {
    DEFAULT, REVERSED
}
