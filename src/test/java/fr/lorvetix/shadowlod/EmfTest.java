package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.AbstractVillager;

import org.junit.jupiter.api.Test;

import traben.entity_model_features.EMF;
import traben.entity_model_features.config.EMFConfig;

/** Distant villagers and horses animate less often. */
class EmfTest {

    private static Map<Entity, Integer> animatedIn8Frames(Host host) {
        Map<Entity, Integer> animated = new HashMap<>();
        for (int i = 0; i < 8; i++) {
            host.frames(1);
            host.renderer.animated.forEach(e -> animated.merge(e, 1, Integer::sum));
        }
        return animated;
    }

    @Test
    void distantVillagersAnimateLessAndEmfIsTunedOnce() throws Exception {
        // Untuned, EMF keeps its own animation step of 20 blocks.
        Host host = Host.start("distantMobs.impostors = false", "animations.emfTuneConfig = false");
        // The camera watches from the origin; the player rides a horse 40 blocks away.
        host.mc.cameraEntity = host.mob(0.5, 64, 0.5);
        AbstractVillager villager = host.add(new AbstractVillager(host.level) { }, 0.5, 64, 14.5);
        AbstractHorse horse = host.add(new AbstractHorse(host.level) { }, 0.5, 64, 40);
        host.player.setPos(0.5, 64, 40);
        host.player.startRiding(horse);
        EMFConfig config = EMF.config().getConfig();

        // 14 blocks at 12 blocks a step is one step: one frame in 2, where EMF alone animates every
        // frame; the ridden horse animates every frame, where EMF alone would skip 2 in 3.
        Map<Entity, Integer> animated = animatedIn8Frames(host);
        assertEquals(4, animated.get(villager));
        assertEquals(8, animated.get(horse));
        host.config("distantMobs.impostors = false", "animations.emfTuneConfig = false", "animations.emfVillagerLod = false");
        assertEquals(8, animatedIn8Frames(host).get(villager));

        host.config("distantMobs.impostors = false");
        host.frames(1);
        assertFalse(config.retainDetailOnLowFps || config.retainDetailOnLargerMobs);
        assertTrue(config.animationFrameSkipDuringIrisShadowPass);
        assertEquals(12, config.animationLODDistance);
        config.retainDetailOnLowFps = true;
        host.frames(1);
        assertTrue(config.retainDetailOnLowFps);
    }
}
