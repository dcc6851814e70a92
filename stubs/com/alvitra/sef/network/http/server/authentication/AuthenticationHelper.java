// Stand-in for the event fabric's sign-in helper: renews an HTTP session's last access through Jetty's session
// handler, so the login does not expire while it is in use.
package com.alvitra.sef.network.http.server.authentication;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;

public final class AuthenticationHelper {

    public static void touchSession(HttpSession httpSession) {
        SessionHandler sessionHandler = ((Session) httpSession).getSessionHandler();
        // Each access is paired with a complete, as a request would do.
        sessionHandler.access(httpSession, false);
        sessionHandler.complete(httpSession);
    }
}
