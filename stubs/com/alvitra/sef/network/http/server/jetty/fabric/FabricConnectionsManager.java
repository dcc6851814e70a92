// Stand-in for the event fabric's registry of the fabric connections of the HTTP sessions, by session id.
package com.alvitra.sef.network.http.server.jetty.fabric;

import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FabricConnectionsManager {

    // The servlet context attribute that holds the manager.
    public static final String ATTRIBUTE = FabricConnectionsManager.class.getName();

    private final Map<String, HTTPServerFabricConnection> connectionsBySessionId = new ConcurrentHashMap<>();

    public HTTPServerFabricConnection getFabricConnection(String httpSessionId) {
        return connectionsBySessionId.get(httpSessionId);
    }

    // A new login of the same HTTP session replaces its connection, so an expired one can be renewed.
    public void createFabricConnection(String httpSessionId) {
        connectionsBySessionId.put(httpSessionId, new HTTPServerFabricConnection(connectionsBySessionId.values()));
    }
}
