// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.LightTexture), not Mojang's code.
package net.minecraft.client.renderer;

public class LightTexture {

    /** Full block and sky light, packed as the game packs light coordinates. */
    public static final int f_173040_ = 15 << 20 | 15 << 4; // FULL_BRIGHT

    /** turnOnLightLayer */
    public void m_109896_() {
    }
}
