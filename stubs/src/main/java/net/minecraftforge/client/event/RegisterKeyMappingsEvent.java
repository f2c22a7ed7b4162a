// Stand-in for Forge 1.20.1 (net.minecraftforge.client.event.RegisterKeyMappingsEvent), not Forge's code.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

/** Mod bus event: the key mappings a mod adds to the game's options, where key presses find them. */
public class RegisterKeyMappingsEvent extends Event {

    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        options.keyMappings.add(mapping);
    }
}
