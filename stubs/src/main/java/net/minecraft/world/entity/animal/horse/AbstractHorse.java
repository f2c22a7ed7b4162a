// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.animal.horse.AbstractHorse), not Mojang's code.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends LivingEntity {

    protected AbstractHorse(Level level) {
        // Every subclass is typed horse here, unlike Minecraft, where donkeys and mules have their
        // own types.
        super("horse", level, 1.4f, 1.6f);
    }
}
