// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.Level), not Mojang's code.
package net.minecraft.world.level;

public abstract class Level implements LevelTimeAccess {

    public final boolean f_46443_; // isClientSide
    public long dayTime;

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    @Override
    public long dayTime() {
        return dayTime;
    }
}
