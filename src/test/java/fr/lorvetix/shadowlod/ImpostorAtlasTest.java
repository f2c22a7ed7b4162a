package fr.lorvetix.shadowlod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.lorvetix.shadowlod.core.Impostors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The atlas's limits: a capture budget per frame, and a mob with no free tile stays a model. */
class ImpostorAtlasTest {

    @Test
    void capturesWithinTheBudgetAndKeepsTheOverflowAsAModel() throws Exception {
        // 512-texel pictures: 16 tiles in the 2048² atlas, for 17 distant mobs.
        Host host = Host.start("distantMobs.impostorResolution = 512", "distantMobs.impostorCapturesPerFrame = 6");
        List<Entity> mobs = new ArrayList<>();
        for (int x = -16; x <= 16; x += 2) mobs.add(host.mob(x + 0.5, 64, 50));
        int[] captured = new int[4];
        for (int i = 0; i < 4; i++) {
            host.frames(1);
            captured[i] = Impostors.lastCaptured;
        }
        assertEquals(List.of(6, 6, 4, 0), List.of(captured[0], captured[1], captured[2], captured[3]));
        assertEquals(16 * 4, host.mc.m_91269_().m_110104_().drawn.get(RenderType.m_110458_(Impostors.ATLAS)));
        assertEquals(List.of(mobs.get(16)), host.renderer.entities);
    }
}
