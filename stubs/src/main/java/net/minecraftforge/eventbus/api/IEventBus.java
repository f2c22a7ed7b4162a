// Stand-in for Forge's event bus (net.minecraftforge.eventbus), not Forge's code.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Hands the event to every listener of its type, in priority order. */
    boolean post(Event event);
}
