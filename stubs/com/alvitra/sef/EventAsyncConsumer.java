// Stand-in for the event fabric's asynchronous consumer: hands each event of its id to its listener, in order, on
// a thread of its own (named after the consumer), and only between start() and stop().
package com.alvitra.sef;

import com.alvitra.Trace;
import com.alvitra.sdo.ImmutableEventDatagram;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventAsyncConsumer {

    private final String name;
    private final String eventId;
    private final FabricEventListener listener;
    private final BlockingQueue<ImmutableEventDatagram> events = new LinkedBlockingQueue<>();
    private volatile Thread deliveryThread;

    public EventAsyncConsumer(String name, FabricEventListener listener, String eventId) {
        this.name = name;
        this.listener = listener;
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    public synchronized void start() {
        deliveryThread = new Thread(this::deliverEvents, name);
        deliveryThread.start();
    }

    // Events still queued are discarded.
    public synchronized void stop() {
        if (deliveryThread != null) {
            deliveryThread.interrupt();
            deliveryThread = null;
        }
    }

    public synchronized void handOn(ImmutableEventDatagram event) {
        if (deliveryThread != null && eventId.equals(event.getEventId())) {
            events.add(event);
        }
    }

    private void deliverEvents() {
        try {
            // The thread check ends the loop even when a send swallowed the interrupt of stop().
            while (deliveryThread == Thread.currentThread()) {
                ImmutableEventDatagram event = events.take();
                try {
                    listener.onEvent(event);
                } catch (Exception exception) {
                    // One failed delivery does not end the consumer.
                    Trace.logException(this, exception, true);
                }
            }
        } catch (InterruptedException exception) {
            // Stopped.
        }
    }
}
