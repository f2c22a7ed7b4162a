// Stand-in for Forge's event bus (net.minecraftforge.eventbus), not Forge's code: the base event.
package net.minecraftforge.eventbus.api;

public class Event {
}
