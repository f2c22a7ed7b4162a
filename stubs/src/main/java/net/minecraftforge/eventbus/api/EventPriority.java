// Stand-in for Forge's event bus (net.minecraftforge.eventbus), not Forge's code.
package net.minecraftforge.eventbus.api;

/** Listener order: HIGHEST runs first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
