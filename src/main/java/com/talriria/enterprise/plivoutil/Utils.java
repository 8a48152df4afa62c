package com.talriria.enterprise.plivoutil;

import com.plivo.endpoint.Incoming;

import java.util.HashMap;

/**
 * Shared state of the calling service: endpoint options, login status and the last incoming call.
 */
public class Utils {

    // The app's own endpoint credentials (placeholders).
    public static final String USERNAME = "PLIVO_ENDPOINT_USERNAME";
    public static final String PASSWORD = "PLIVO_ENDPOINT_PASSWORD";

    public static HashMap<String, Object> options = new HashMap<String, Object>();

    private static PlivoBackEnd.BackendListener backendListener;
    private static boolean loggedinStatus = false;
    private static Incoming incoming;

    public static void setBackendListener(PlivoBackEnd.BackendListener listener) {
        backendListener = listener;
    }

    public static boolean getLoggedinStatus() {
        return loggedinStatus;
    }

    public static void setLoggedinStatus(boolean status) {
        loggedinStatus = status;
    }

    public static Incoming getIncoming() {
        return incoming;
    }
}
