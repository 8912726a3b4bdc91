// Stand-in for Forge's IEventBus: listeners by event class; posting calls each listener whose class
// the event is an instance of, in the order they were added.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    boolean post(Event event);

    static IEventBus create() {
        List<Consumer<Event>> listeners = new ArrayList<>();
        return new IEventBus() {
            @Override
            public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
                listeners.add(event -> {
                    if (eventType.isInstance(event)) {
                        consumer.accept(eventType.cast(event));
                    }
                });
            }

            @Override
            public boolean post(Event event) {
                List.copyOf(listeners).forEach(listener -> listener.accept(event));
                return false;
            }
        };
    }
}
