// Stand-in for Oculus 1.8 (Iris for Forge) (net.irisshaders.iris.shadows.ShadowRenderTargets), not Oculus's code: a square
// depth texture and colour textures of one resolution, on one framebuffer.
package net.irisshaders.iris.shadows;

import net.irisshaders.iris.targets.DepthTexture;
import net.irisshaders.iris.targets.RenderTarget;

import org.lwjgl.opengl.GL30C;

public class ShadowRenderTargets {

    private final int resolution;
    private final DepthTexture depth;
    private final RenderTarget[] colors;
    private final int framebuffer;

    public ShadowRenderTargets(int resolution, int colorTextures) {
        this.resolution = resolution;
        // Only one shadow depth texture here; Iris also keeps shadowtex1, a depth copy without
        // translucents.
        depth = new DepthTexture(com.mojang.blaze3d.pipeline.RenderTarget.texture(resolution, resolution, GL30C.GL_DEPTH_COMPONENT24, GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT));
        colors = new RenderTarget[colorTextures];
        framebuffer = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_TEXTURE_2D, depth.getTextureId(), 0);
        int[] drawBuffers = new int[colorTextures];
        for (int i = 0; i < colorTextures; i++) {
            // Colour targets here are all RGBA8 and made up front, where Iris takes each format
            // from the pack and creates targets on first use.
            colors[i] = new RenderTarget(com.mojang.blaze3d.pipeline.RenderTarget.texture(resolution, resolution, GL30C.GL_RGBA8, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE));
            drawBuffers[i] = GL30C.GL_COLOR_ATTACHMENT0 + i;
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, drawBuffers[i], GL30C.GL_TEXTURE_2D, colors[i].getMainTexture(), 0);
        }
        GL30C.glDrawBuffers(drawBuffers);
        if (GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER) != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("shadow framebuffer incomplete");
        }
    }

    /** Binds the framebuffer and clears it: depth to far, colour to white (no shadow). */
    public void bindAndClear() {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
        GL30C.glViewport(0, 0, resolution, resolution);
        GL30C.glClearColor(1, 1, 1, 1);
        GL30C.glClearDepth(1);
        GL30C.glClear(GL30C.GL_COLOR_BUFFER_BIT | GL30C.GL_DEPTH_BUFFER_BIT);
    }

    public DepthTexture getDepthTexture() {
        return depth;
    }

    public int getNumColorTextures() {
        return colors.length;
    }

    public RenderTarget get(int index) {
        return colors[index];
    }

    public int getResolution() {
        return resolution;
    }
}
