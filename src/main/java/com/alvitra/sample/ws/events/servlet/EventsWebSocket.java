/*
 * Bridges a Jetty WebSocket to the fabric event system for an HTTP session that already has a
 * fabric connection. On connect it reads the eventId request parameter and starts one async
 * consumer. That consumer's listener sends each event to the socket as a JSON text frame. Incoming
 * text frames are either the keepalive "Ping" or a JSON event, which is raised globally after
 * binding a producer for its event id if needed. The consumer field is the only state shared
 * across callbacks; connect replaces it and close stops and drops it. Fabric access always goes
 * through the servlet context's connections manager, keyed by the HTTP session id.
 */
package com.alvitra.sample.ws.events.servlet;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsManager;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;

@WebSocket
public class EventsWebSocket {

    /**
     * Set in onConnect and released by dropConsumer, which onConnect calls before each new
     * creation and onClose calls on shutdown.
     */
    private EventAsyncConsumer consumer;

    @OnWebSocketConnect
    public void onConnect(Session session) {
        Trace.logInfo(this, "Web socket from " + session.getRemoteAddress().getHostString() + " connected, creating consumer...");
        // Resolved first, so a socket without an HTTP session or with a missing or removed fabric
        // connection fails before the parameter is even read.
        HTTPServerFabricConnection fabricConnection = getHttpFabricConnectionOrThrowException(session);

        HttpServletRequest request = getHttpServletRequest(session);
        String eventId = request.getParameter("eventId");
        // sendErrorAndThrowException always throws, so a missing eventId never reaches consumer
        // creation.
        if (eventId == null) {
            sendErrorAndThrowException(session, "Error: eventId is not specified.");
        }
        try {
            dropConsumer(session); // Support only one consumer in a context of ws session.
            // The current-millisecond suffix gives each consumer its own name, which dropConsumer
            // later uses to drop it from the connection.
            consumer = fabricConnection.createEventAsyncConsumer("AsyncEventConsumerForEventsWebSocket" + System.currentTimeMillis(), new FabricEventListener() {
                @Override
                public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
                    // Events delivered after the socket has closed are skipped instead of failing
                    // on send.
                    if (session.isOpen()) {
                        byte[] serializedEvent = null;
                        try {
                            serializedEvent = HTTPUtils.getJsonSerializerForRest().serialize(event);
                        } catch (Exception exception) {
                            // A serialization failure still yields a text frame carrying the event
                            // id and cause, so the client learns of it and the listener does not
                            // throw.
                            serializedEvent = ("Failed to serialize event [" + event.getEventId() + "]. Cause: " + exception.getMessage()).getBytes(StandardCharsets.UTF_8);
                        }
                        try {
                            session.getRemote().sendString(new String(serializedEvent, StandardCharsets.UTF_8));
                        } catch (IOException exception) {
                            // Wrapped in the unchecked WebSocketException because onEvent declares
                            // only FabricEventException.
                            throw new WebSocketException("I/O exception.", exception);
                        }
                    }
                }
            }, eventId, null, EventScope.GLOBAL, true);
            consumer.start();
        } catch (Exception exception) {
            // Failures in creation or start are reported to the client and rethrown, so the
            // success log and message below run only when the consumer started.
            sendErrorAndThrowException(session, "Failed to create event consumer on event [" + eventId + "]. Cause: " + exception.getMessage(), exception);
        }

        Trace.logInfo(this, "Web socket from " + session.getRemoteAddress().getHostString() + " connected, consumer on event [" + eventId + "] created.");
        sendMessage(session, "Consumer on [" + eventId + "] created.");
    }

    @OnWebSocketMessage
    public void onTextMessage(Session session, String message) {
        Trace.logDebug(this, "Web socket message " + message + " received from " + session.getRemoteAddress().getHostString() + ", raising event...");
        // An exact, case-sensitive "Ping" refreshes both the fabric connection and the HTTP
        // session so neither expires while the socket is idle; nothing is raised.
        if (message.equals("Ping")) {
            getHttpFabricConnectionOrThrowException(session).touch();
            AuthenticationHelper.touchSession(getHttpServletRequest(session).getSession());
            return;
        }

        // Deserialize the message as an event.
        EventDatagram event = null;
        try {
            // JSON that parses to something other than an EventDatagram throws ClassCastException
            // here and takes the same catch path as a parse error.
            event = (EventDatagram) HTTPUtils.getJsonSerializerForRest().deserialize(message);
        } catch (Exception exception) {
            Trace.logError(this, "Failed to deserialize event.");
            Trace.logException(this, exception, false);
            sendMessage(session, "Failed to deserialize event.");
            return;
        }

        // Raise the event through the fabric connection.
        final HTTPServerFabricConnection fabricConnection = getHttpFabricConnectionOrThrowException(session);
        try {
            // The producer is bound lazily, once per event id on this connection; later messages
            // with the same id skip the bind.
            if (!fabricConnection.isBoundEventId(event.getEventId())) {
                fabricConnection.bindProducerFor(event.getEventId());
            }
            fabricConnection.raiseEvent(event, EventScope.GLOBAL, -1L);
        } catch (Exception exception) {
            Trace.logError(this, "Failed to send event.");
            Trace.logException(this, exception, true);
            sendMessage(session, "Failed to send event.");
        }
    }

    @OnWebSocketClose
    public void onClose(Session session, int statusCode, String reason) {
        Trace.logInfo(this, "Web socket from " + session.getRemoteAddress().getHostString() + " closed. Status code: " + statusCode + ", reason: " + reason + ".");
        // Stops the consumer so it no longer forwards events once the socket is closed.
        dropConsumer(session);
    }

    @OnWebSocketError
    public void onError(Session session, Throwable e) {
        // Only logs; the consumer is not dropped here.
        Trace.logError(this, "Web socket from " + session.getRemoteAddress().getHostString() + " error. Cause: " + e);
        Trace.logException(this, e, true);
    }


    private void sendMessage(Session session, String message) {
        try {
            // Send failures are logged and swallowed, so callers on error paths can go on to throw
            // their own exception.
            session.getRemote().sendString(message);
        } catch (IOException exception) {
            Trace.logError(this, "Send to ws failed. Cause: " + exception);
        }
    }

    private void dropConsumer(Session session) {
        if (consumer != null) {
            // The consumer is stopped before the connection lookup, which can throw if the session
            // has expired; errors while dropping by name are ignored.
            consumer.stop();
            HTTPServerFabricConnection fabricConnection = getHttpFabricConnectionOrThrowException(session);
            if (fabricConnection != null) {
                try {
                    fabricConnection.dropConsumer(consumer.getName());
                } catch (Exception exception) {
                    // Ignored.
                }
            }
        }
    }

    private void sendErrorAndThrowException(Session session, String error) {
        sendErrorAndThrowException(session, error, null);
    }

    private void sendErrorAndThrowException(Session session, String error, Throwable cause) {
        // The reason is sent before throwing, so the client sees it while the exception goes to
        // Jetty.
        sendMessage(session, error);
        throw new WebSocketException(error, cause);
    }

    private static HTTPServerFabricConnection getHttpFabricConnectionOrThrowException(Session session) {
        // getSession(false) never creates a session, so the socket depends on a session made
        // earlier over HTTP.
        HttpSession httpSession = getHttpServletRequest(session).getSession(false);
        if (httpSession == null) {
            throw new WebSocketException("Http session not created for ws session " + session);
        }
        HTTPServerFabricConnection connection = getHttpFabricConnection(session);
        // A connection marked removed is treated the same as a missing one.
        if (connection != null && ! connection.isRemoved()) {
            // All is fine.
            return connection;
        }
        Trace.logError(EventsWebSocket.class, "Fabric connection " + (connection == null ? "doesn't exist" : "removed") + " in http session " + httpSession.getId());
        throw new WebSocketException("Can't get access to HTTP fabric connection. Not logged in session " + httpSession.getId() + " or session is expired.");
    }

    private static HTTPServerFabricConnection getHttpFabricConnection(Session session) {
        HttpServletRequest request = getHttpServletRequest(session);
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null) {
            throw new WebSocketException("Http session not created for ws session " + session);
        }
        // The manager is read from a servlet context attribute and looked up by HTTP session id.
        return ((FabricConnectionsManager) request.getServletContext().getAttribute(FabricConnectionsManager.ATTRIBUTE)).getFabricConnection(httpSession.getId());
    }

    private static HttpServletRequest getHttpServletRequest(Session session) {
        // The cast relies on the socket having been upgraded through Jetty's servlet upgrade
        // request.
        return ((ServletUpgradeRequest) session.getUpgradeRequest()).getHttpServletRequest();
    }
}
