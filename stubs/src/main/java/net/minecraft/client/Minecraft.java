// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Minecraft), not Mojang's code: the client. It owns the
// window with the game's OpenGL context, the main render target, the level, the player, the options
// and the renderers, and runs the game loop one frame at a time. Members the mod uses carry their
// SRG names; the host's own have plain ones.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Minecraft {

    public static final boolean f_91002_ = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("mac"); // ON_OSX

    private static Minecraft instance;

    public ClientLevel f_91073_; // level
    public LocalPlayer f_91074_; // player
    public final Options f_91066_ = new Options(); // options
    public final GameRenderer f_91063_; // gameRenderer
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    /** The entity the camera follows; the player when null. */
    public Entity cameraEntity;
    /** Whether the window has the focus. */
    public boolean windowActive = true;
    /** Frames rendered so far. */
    public long frames;
    /** The F3 screen's left column as the last frame's listeners filled it, F3 open or not. */
    public List<String> debugLeft = new ArrayList<>();

    private final long window;
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    /** Opens the window with the game's context: OpenGL 3.2 core, forward-compatible. */
    public Minecraft(int width, int height) {
        instance = this;
        Thread.currentThread().setName("Render thread");
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display?");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, "Minecraft 1.20.1", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("no OpenGL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        mainRenderTarget = new RenderTarget(width, height);
        f_91063_ = new GameRenderer(this);
        levelRenderer = new LevelRenderer(this);
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /**
     * One pass of the game loop: a client tick (the day advances), the level frame, then the F3
     * text event, which Forge's overlay posts on every frame.
     */
    public void runTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null) f_91073_.dayTime++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        frames++;
        if (f_91073_ != null && m_91288_() != null) f_91063_.renderLevel(1.0f, System.nanoTime());
        CustomizeGuiOverlayEvent.DebugText e = new CustomizeGuiOverlayEvent.DebugText(new ArrayList<>());
        MinecraftForge.EVENT_BUS.post(e);
        debugLeft = e.getLeft();
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getCameraEntity */
    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** isWindowActive */
    public boolean m_91302_() {
        return windowActive;
    }

    /** shouldEntityAppearGlowing */
    public boolean m_91314_(Entity entity) {
        return entity.glowing;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }
}
