// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.LivingEntity), not Mojang's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    protected LivingEntity(String type, Level level, float width, float height) {
        super(type, level, width, height);
    }
}
