// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.OverlayTexture), not Mojang's code.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {

    /** NO_OVERLAY: the overlay row that leaves colours unchanged (u 0, v 10). */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {
    }
}
