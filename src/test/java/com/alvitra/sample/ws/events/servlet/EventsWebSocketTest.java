/*
 * Exercises the /events web socket end to end against an embedded server, which starts once on a
 * free port (port 0), and a WebSocketClient that every test shares. Each test signs in through
 * /login for a session cookie and opens sockets that carry it. What the server sends is read
 * through the queue of ClientSocket, where a close shows up as "closed <status>". The tests cover
 * events crossing sessions, the end of the consumer thread on close, refusals for a missing
 * eventId, a missing login or text that is no event, and idle removal that pings hold off.
 */
package com.alvitra.sample.ws.events.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alvitra.sef.network.http.server.jetty.HTTPServer;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventsWebSocketTest {

    private static final WebSocketClient client = new WebSocketClient();
    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = HTTPServer.start(0);
        client.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
        server.stop();
    }

    @Test
    public void subscriberGetsEventsOfItsIdFromAnotherSessionUntilClosed() throws Exception {
        // Threads already running under the consumer name are noted first, so the difference taken
        // after connecting holds only this subscriber's thread.
        Set<Thread> threadsBefore = consumerThreads();
        ClientSocket subscriber = open(login(), "?eventId=orders");
        // Waiting for this confirmation makes sure the consumer exists before the publisher sends;
        // events raised earlier could miss it.
        assertEquals("Consumer on [orders] created.", subscriber.next());
        Set<Thread> subscriberThreads = consumerThreads();
        subscriberThreads.removeAll(threadsBefore);
        assertEquals(1, subscriberThreads.size());
        // The publisher uses a login of its own, so its "orders" events must reach the subscriber
        // across sessions.
        ClientSocket publisher = open(login(), "?eventId=prices");
        // The "prices" event must not reach the subscriber, so its next two messages are expected
        // to be the two "orders" events, in order.
        publisher.send("{\"eventId\":\"prices\",\"data\":0}");
        publisher.send("{\"eventId\":\"orders\",\"data\":{\"n\":1}}");
        publisher.send("{\"eventId\":\"orders\",\"data\":[2,\"\u00e9\"]}");
        assertEquals("{\"eventId\":\"orders\",\"data\":{\"n\":1}}", subscriber.next());
        assertEquals("{\"eventId\":\"orders\",\"data\":[2,\"\u00e9\"]}", subscriber.next());

        // Closing the socket must end the consumer thread; each join waits up to 10 s before the
        // liveness check.
        subscriber.getSession().close();
        for (Thread thread : subscriberThreads) {
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void connectWithoutEventIdOrLoginFailsAndTextThatIsNoEventIsRefused() throws Exception {
        ClientSocket withoutEventId = open(login(), "");
        assertEquals("Error: eventId is not specified.", withoutEventId.next());
        // 1011 is the WebSocket status for an unexpected server condition.
        assertEquals("closed 1011", withoutEventId.next());
        // With no cookie, the first thing expected is the close, not an error text.
        assertEquals("closed 1011", open(null, "?eventId=orders").next());

        ClientSocket socket = open(login(), "?eventId=orders");
        socket.next();
        socket.send("not an event");
        assertEquals("Failed to deserialize event.", socket.next());
    }

    @Test
    public void pingKeepsTheConnectionAliveAndASilentOneIsRemoved() throws Exception {
        // The 2-second idle timeout is set only while these two sessions sign in and connect, then
        // cleared so later tests keep the default.
        System.setProperty("fabric.connection.idleTimeoutMillis", "2000");
        ClientSocket pinging = open(login(), "?eventId=alive");
        ClientSocket silent = open(login(), "?eventId=quiet");
        System.clearProperty("fabric.connection.idleTimeoutMillis");
        // 16 pings, 250 ms apart, span about 4 s, twice the timeout, so the pinging socket
        // survives only if each ping renews its session.
        for (int ping = 0; ping < 16; ping++) {
            Thread.sleep(250);
            pinging.send("Ping");
        }
        // Drops the consumer confirmation that was queued at connect.
        pinging.next();
        pinging.send("{\"eventId\":\"alive\",\"data\":1}");
        assertEquals("{\"eventId\":\"alive\",\"data\":1}", pinging.next());
        // By now the silent socket has been idle for about 4 s, so even a ping is answered by a
        // close.
        silent.next();
        silent.send("Ping");
        assertEquals("closed 1011", silent.next());
    }

    private static Set<Thread> consumerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("AsyncEventConsumerForEventsWebSocket"))
                .collect(Collectors.toSet());
    }

    private static String login() throws Exception {
        // Only the name=value part before the first ';' of Set-Cookie is kept, which is the form a
        // Cookie header takes.
        return server.getURI().resolve("/login").toURL().openConnection().getHeaderField("Set-Cookie").split(";")[0];
    }

    private static ClientSocket open(String cookie, String query) throws Exception {
        ClientSocket socket = new ClientSocket();
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        request.setHeader("Cookie", cookie);
        // The real bound port is used because the server started on port 0.
        URI uri = URI.create("ws://localhost:" + server.getURI().getPort() + "/events" + query);
        client.connect(socket, uri, request).get(10, TimeUnit.SECONDS);
        return socket;
    }

    /** Keeps each message and, last, the close status. */
    public static class ClientSocket extends WebSocketAdapter {
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        @Override
        public void onWebSocketText(String message) {
            messages.add(message);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // The reason is dropped, and the close is queued after any text, so next() returns it
            // last.
            messages.add("closed " + statusCode);
        }

        String next() throws InterruptedException {
            // Returns null after 10 s without a message, so an assertion fails instead of the test
            // hanging.
            return messages.poll(10, TimeUnit.SECONDS);
        }

        void send(String message) throws Exception {
            getRemote().sendString(message);
        }
    }
}
