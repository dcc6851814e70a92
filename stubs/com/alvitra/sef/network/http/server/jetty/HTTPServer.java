// Stand-in for the event fabric's HTTP server and sign-in: embedded Jetty on a port (8080 by default, 0 picks a
// free one) with the FabricConnectionsManager in its context, /login without a password and the sample at /events.
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.sample.ws.events.servlet.EventsWebSocketServlet;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsManager;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class HTTPServer {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
    }

    public static Server start(int port) throws Exception {
        FabricConnectionsManager fabricConnectionsManager = new FabricConnectionsManager();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setAttribute(FabricConnectionsManager.ATTRIBUTE, fabricConnectionsManager);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String httpSessionId = request.getSession(true).getId();
                fabricConnectionsManager.createFabricConnection(httpSessionId);
                response.getWriter().println("Logged in, session " + httpSessionId + ".");
            }
        }), "/login");
        context.addServlet(EventsWebSocketServlet.class, "/events");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }
}
