package com.alvitra.sample.ws.events.servlet;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class EventsWebSocketServlet extends WebSocketServlet {

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.setCreator((request, response) -> {
            // Jetty hands the HTTP session on to the socket only if it is read before the upgrade completes.
            request.getSession();
            // A new socket per connection: the socket keeps its consumer in a field.
            return new EventsWebSocket();
        });
    }
}
