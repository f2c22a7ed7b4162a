// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Player), not Mojang's code.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    protected Player(Level level) {
        super("player", level, 0.6f, 1.8f);
    }
}
