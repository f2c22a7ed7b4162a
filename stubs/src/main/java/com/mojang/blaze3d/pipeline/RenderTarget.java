// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.RenderTarget), not Mojang's code: a real framebuffer
// with a colour and a depth texture.
package com.mojang.blaze3d.pipeline;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL30C;

public class RenderTarget {

    public final int f_83915_; // width
    public final int f_83916_; // height
    private final int frameBuffer;
    private final int colorTexture;
    private final int depthTexture;

    /**
     * Allocates its textures and framebuffer at once and is concrete, unlike Minecraft's abstract
     * RenderTarget, whose constructor takes only a depth flag and allocates later on resize.
     */
    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        colorTexture = texture(width, height, GL30C.GL_RGBA8, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE);
        depthTexture = texture(width, height, GL30C.GL_DEPTH_COMPONENT24, GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT);
        frameBuffer = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, frameBuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_TEXTURE_2D, colorTexture, 0);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_TEXTURE_2D, depthTexture, 0);
        if (GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER) != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("main render target incomplete");
        }
    }

    /** An empty texture of this size and format, sampled without filtering. */
    public static int texture(int width, int height, int internalFormat, int format, int type) {
        int t = GL30C.glGenTextures();
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, t);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, GL30C.GL_NEAREST);
        GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, GL30C.GL_NEAREST);
        GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        GL30C.glBindTexture(GL30C.GL_TEXTURE_2D, 0);
        return t;
    }

    /** getDepthTextureId */
    public int m_83980_() {
        return depthTexture;
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, frameBuffer);
        // The viewport here is always the full size; Minecraft uses viewWidth and viewHeight.
        if (setViewport) GL30C.glViewport(0, 0, f_83915_, f_83916_);
    }
}
