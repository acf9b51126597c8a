// Stand-in for Fabric API's client tick events: the client stand-in fires END_CLIENT_TICK on each tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>() {
        private final List<EndTick> listeners = new ArrayList<>();

        {
            // Fabric's array-backed events allow registering while firing; this live list throws
            // ConcurrentModificationException instead.
            invoker = client -> {
                for (EndTick listener : listeners) {
                    listener.onEndTick(client);
                }
            };
        }

        @Override
        public void register(EndTick listener) {
            listeners.add(listener);
        }
    };

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
