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

/** Job 15: distant villagers and horses animate less often. */
class EmfTest {

    @Test
    void distantVillagersAnimateLessAndEmfIsTunedOnce() throws Exception {
        Host host = Host.start("distantMobs.impostors = false");
        // The camera watches from the origin; the player rides a horse 40 blocks away.
        host.mc.cameraEntity = host.mob(0.5, 64, 0.5);
        AbstractVillager near = host.add(new AbstractVillager(host.level) { }, 2.5, 64, 5);
        AbstractVillager far = host.add(new AbstractVillager(host.level) { }, 5.5, 64, 40);
        AbstractHorse horse = host.add(new AbstractHorse(host.level) { }, 0.5, 64, 40);
        host.player.setPos(0.5, 64, 40);
        host.player.startRiding(horse);
        EMFConfig config = EMF.config().getConfig();

        Map<Entity, Integer> animated = new HashMap<>();
        for (int i = 0; i < 8; i++) {
            host.frames(1);
            host.renderer.animated.forEach(e -> animated.merge(e, 1, Integer::sum));
        }
        // 40 blocks at 12 blocks a step is scale 3: one frame in 4.
        assertEquals(2, animated.get(far));
        assertEquals(8, animated.get(near));
        assertEquals(8, animated.get(horse));

        assertFalse(config.retainDetailOnLowFps || config.retainDetailOnLargerMobs);
        assertTrue(config.animationFrameSkipDuringIrisShadowPass);
        assertEquals(12, config.animationLODDistance);
        config.retainDetailOnLowFps = true;
        host.frames(1);
        assertTrue(config.retainDetailOnLowFps);
    }
}
