// Stand-in for the event fabric's connection of one HTTP session: registers its consumers, keeps the event ids it
// produces, hands raised events to the consumers of every connection, and is removed once idle too long.
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPServerFabricConnection {

    private final Collection<HTTPServerFabricConnection> allConnections;
    private final Map<String, EventAsyncConsumer> consumersByName = new ConcurrentHashMap<>();
    private final Set<String> boundEventIds = ConcurrentHashMap.newKeySet();
    private final long idleTimeoutMillis = Long.getLong("fabric.connection.idleTimeoutMillis", 300000L);
    private long lastTouchedMillis = System.currentTimeMillis();

    // allConnections is a live view of every connection, which a raised event reaches.
    public HTTPServerFabricConnection(Collection<HTTPServerFabricConnection> allConnections) {
        this.allConnections = allConnections;
    }

    // What extraOptions and extraFlag mean is not known to this stand-in, which ignores them.
    public EventAsyncConsumer createEventAsyncConsumer(String name, FabricEventListener listener, String eventId,
            Object extraOptions, EventScope scope, boolean extraFlag) {
        EventAsyncConsumer consumer = new EventAsyncConsumer(name, listener, eventId);
        consumersByName.put(name, consumer);
        return consumer;
    }

    public void dropConsumer(String name) {
        consumersByName.remove(name);
    }

    public void bindProducerFor(String eventId) {
        boundEventIds.add(eventId);
    }

    public boolean isBoundEventId(String eventId) {
        return boundEventIds.contains(eventId);
    }

    // What extraValue means is not known to this stand-in, which ignores it.
    public void raiseEvent(ImmutableEventDatagram event, EventScope scope, long extraValue) {
        if (!isBoundEventId(event.getEventId())) {
            throw new IllegalStateException("No producer bound for event [" + event.getEventId() + "].");
        }
        for (HTTPServerFabricConnection connection : allConnections) {
            connection.consumersByName.values().forEach(consumer -> consumer.handOn(event));
        }
    }

    // A removed connection stays removed.
    public synchronized void touch() {
        if (!isRemoved()) {
            lastTouchedMillis = System.currentTimeMillis();
        }
    }

    public synchronized boolean isRemoved() {
        return System.currentTimeMillis() - lastTouchedMillis > idleTimeoutMillis;
    }
}
