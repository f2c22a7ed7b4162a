// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.GameRenderer), not Mojang's code: sets up the camera
// and the projection, clears the main target and renders the level.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;

public class GameRenderer {

    public static final float FOV = 70.0f;
    public static final float NEAR = 0.05f;

    private final Minecraft mc;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** lightTexture */
    public LightTexture m_109154_() {
        return lightTexture;
    }

    public Matrix4f getProjectionMatrix() {
        RenderTarget t = mc.m_91385_();
        // The field of view is fixed at 70 degrees here; the game's getProjectionMatrix takes it
        // as an argument.
        return new Matrix4f().setPerspective((float) Math.toRadians(FOV), (float) t.f_83915_ / t.f_83916_, NEAR,
                mc.f_91066_.renderDistance * 64.0f);
    }

    public void renderLevel(float partialTick, long finishNanoTime) {
        mainCamera.setup(mc.m_91288_(), partialTick);
        PoseStack poseStack = new PoseStack();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0f));
        RenderTarget target = mc.m_91385_();
        target.m_83947_(true);
        // The sky-blue clear colour is fixed here; the game clears to the fog colour.
        GL11C.glClearColor(0.5f, 0.7f, 1.0f, 1.0f);
        GL11C.glClearDepth(1);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        mc.levelRenderer.m_109599_(poseStack, partialTick, finishNanoTime, false, mainCamera, this, lightTexture, getProjectionMatrix());
    }
}
