// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.npc.AbstractVillager), not Mojang's code.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends LivingEntity {

    protected AbstractVillager(Level level) {
        // Every subclass is typed villager here, unlike Minecraft, where the wandering trader has
        // its own type.
        super("villager", level, 0.6f, 1.95f);
    }
}
