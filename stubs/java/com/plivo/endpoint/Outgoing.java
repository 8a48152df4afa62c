// Stand-in for the Plivo endpoint SDK (com.plivo.endpoint), which no registry serves: an outgoing call whose callee
// always picks up; nothing is dialled.
package com.plivo.endpoint;

public class Outgoing extends Call {
    private final Endpoint endpoint;
    private boolean ended;

    Outgoing(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public boolean call(String dest) {
        EventListener l = endpoint.listener();
        Endpoint.post(() -> l.onOutgoingCall(this));
        Endpoint.post(() -> l.onOutgoingCallRinging(this));
        Endpoint.post(() -> l.onOutgoingCallAnswered(this));
        return true;
    }

    public void hangup() {
        if (ended) return;
        ended = true;
        EventListener l = endpoint.listener();
        Endpoint.post(() -> l.onOutgoingCallHangup(this));
    }
}
