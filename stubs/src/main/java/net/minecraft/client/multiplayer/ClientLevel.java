// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientLevel), not Mojang's code: the entities,
// block entities and solid terrain the stand-in renderers draw.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {

    public final List<Entity> entities = new ArrayList<>();
    public final List<BlockEntity> blockEntities = new ArrayList<>();
    /** Solid terrain, as boxes: the terrain pass writes their depth. */
    public final List<AABB> terrain = new ArrayList<>();

    public ClientLevel() {
        super(true);
    }
}
