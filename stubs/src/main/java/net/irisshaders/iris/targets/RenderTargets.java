// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.targets.RenderTargets), not Oculus's code.
package net.irisshaders.iris.targets;

import net.minecraft.client.Minecraft;

public class RenderTargets {

    /** The pack draws into the game's own depth texture. */
    public int getDepthTexture() {
        return Minecraft.m_91087_().m_91385_().m_83980_();
    }
}
