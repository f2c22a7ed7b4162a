// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.BlockEntity), not Mojang's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.extensions.IForgeBlockEntity;

public abstract class BlockEntity implements IForgeBlockEntity {

    public final String type;
    private final Level level;
    private final int x, y, z;

    protected BlockEntity(String type, Level level, int x, int y, int z) {
        this.type = type;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getLevel */
    public Level m_58904_() {
        return level;
    }

    /** Forge's default: the block the entity stands in. */
    @Override
    public AABB getRenderBoundingBox() {
        // Always one cube here; Forge's default varies by block and returns INFINITE_EXTENT_AABB
        // for beacons.
        return new AABB(x, y, z, x + 1, y + 1, z + 1);
    }
}
