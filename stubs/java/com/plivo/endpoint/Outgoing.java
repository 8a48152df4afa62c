// Stand-in for the Plivo endpoint SDK (com.plivo.endpoint), which no registry serves: an outgoing call; nothing is
// dialled. A destination that is not an optional "+" and digits is invalid; the numbers named, comma-separated, in the
// system property "plivo.declining" decline; every other callee picks up.
package com.plivo.endpoint;

import java.util.Arrays;

public class Outgoing extends Call {
    private final Endpoint endpoint;
    private boolean ended;

    Outgoing(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public boolean call(String dest) {
        EventListener l = endpoint.listener();
        Endpoint.post(() -> l.onOutgoingCall(this));
        if (dest == null || !dest.matches("\\+?\\d+")) {
            ended = true;
            Endpoint.post(() -> l.onOutgoingCallInvalid(this));
            return false;
        }
        Endpoint.post(() -> l.onOutgoingCallRinging(this));
        if (Arrays.asList(System.getProperty("plivo.declining", "").split(",")).contains(dest)) {
            ended = true;
            Endpoint.post(() -> l.onOutgoingCallRejected(this));
        } else {
            Endpoint.post(() -> l.onOutgoingCallAnswered(this));
        }
        return true;
    }

    public void hangup() {
        if (ended) return;
        ended = true;
        EventListener l = endpoint.listener();
        Endpoint.post(() -> l.onOutgoingCallHangup(this));
    }
}
