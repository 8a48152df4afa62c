// Stand-in for the Plivo endpoint SDK (com.plivo.endpoint), which no registry serves: no calling service behind it;
// any non-empty user/password pair logs in and events are posted on the main looper.
package com.plivo.endpoint;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Endpoint {
    private final EventListener listener;
    private boolean loggedIn;

    private Endpoint(EventListener listener) {
        this.listener = listener;
    }

    public static Endpoint newInstance(boolean debug, EventListener listener, HashMap<String, Object> options) {
        return new Endpoint(listener);
    }

    public boolean login(String user, String password) {
        loggedIn = user != null && !user.isEmpty() && password != null && !password.isEmpty();
        if (loggedIn) {
            post(listener::onLogin);
        } else {
            post(listener::onLoginFailed);
        }
        return loggedIn;
    }

    public void logout() {
        loggedIn = false;
        post(listener::onLogout);
    }

    public Outgoing createOutgoingCall() {
        return loggedIn ? new Outgoing(this) : null;
    }

    EventListener listener() {
        return listener;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
