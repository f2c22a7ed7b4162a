// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.AbstractTexture), not Mojang's code.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;

public abstract class AbstractTexture implements AutoCloseable {

    protected int f_117950_ = -1; // id

    /** load */
    public abstract void m_6704_(ResourceManager manager) throws IOException;

    /** releaseId */
    public void m_117964_() {
        // Deletes on the calling thread, while Minecraft defers the delete when called off the
        // render thread.
        if (f_117950_ != -1) GL11C.glDeleteTextures(f_117950_);
        f_117950_ = -1;
    }

    @Override
    public void close() {
        m_117964_();
    }
}
