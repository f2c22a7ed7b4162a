package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.lorvetix.shadowlod.core.RenderManager;

import java.lang.reflect.Method;

import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The mixin config, its refmap and the loading agent: the mixins land on the stand-ins. */
class MixinTest {

    @Test
    void remappedAndPseudoMixinsAreWoven() throws Exception {
        Host host = Host.start();
        LivingEntity mob = host.mob(0.5, 64, 100.5);
        Camera camera = host.mc.f_91063_.m_109153_();
        camera.setup(host.player, 1f);
        double d2 = mob.m_20275_(0.5, 64, 0.5);
        // The stand-in's own answer: too far for its size.
        assertFalse(mob.m_6783_(d2));

        host.level.dayTime = 6004;
        Method angle = ShadowRenderer.class.getDeclaredMethod("getShadowAngle");
        angle.setAccessible(true);

        PoseStack pose = new PoseStack();
        RenderManager.beginFrame(pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), 1f, new Matrix4f(), camera);
        boolean mobDrawn = mob.m_6783_(d2);
        boolean playerDrawn = host.player.m_6783_(d2);
        float rounded = (float) angle.invoke(null);
        RenderManager.endFrame();
        assertTrue(mobDrawn);
        assertFalse(playerDrawn);
        // Oculus's sun angle comes back in steps of sunStepDegrees (0.25°, a 1440th of a turn).
        assertEquals(0.25f, rounded, 1e-6);
    }
}
