// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.LocalPlayer), not Mojang's code.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {

    /** Messages shown above the hotbar, in order. */
    public final List<String> actionBar = new ArrayList<>();

    public LocalPlayer(Level level) {
        super(level);
    }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean overlay) {
        if (overlay) actionBar.add(message.getString());
    }
}
