// Stand-in for Forge's event bus (net.minecraftforge.eventbus), not Forge's code: a plain bus that
// dispatches a posted event to the listeners registered for its type or a supertype.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class EventBus implements IEventBus {

    private record Listener(EventPriority priority, Class<?> type, Consumer<Event> consumer) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled,
                                                           Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener(priority, eventType, e -> consumer.accept(eventType.cast(e))));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener l : snapshot) {
            if (l.type().isInstance(event)) l.consumer().accept(event);
        }
        return false;
    }
}
