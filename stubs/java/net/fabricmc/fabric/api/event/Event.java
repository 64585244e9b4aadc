// Stand-in for Fabric API (not the real one): an event's listeners, in registration order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This stub has no invoker, unlike Fabric's Event.
 */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Host-only: the registered listeners, in registration order. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
