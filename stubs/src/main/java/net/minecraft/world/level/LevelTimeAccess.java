// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelTimeAccess), not Mojang's code.
package net.minecraft.world.level;

public interface LevelTimeAccess {

    /** Ticks since the world began; a day is 24000. */
    long dayTime();

    /** getTimeOfDay: the fraction of the current day, 0..1. */
    default float m_46942_(float partialTick) {
        return ((dayTime() % 24000L) + partialTick) / 24000.0f;
    }
}
