// Stand-in for the Plivo endpoint SDK (com.plivo.endpoint), which no registry serves: an incoming call (never created
// by this stand-in); it only records its state.
package com.plivo.endpoint;

public class Incoming {
    private boolean ended;
    private boolean onHold;
    private boolean muted;

    Incoming() {
    }

    public void hangup() {
        ended = true;
    }

    public void hold() {
        onHold = true;
    }

    public void unhold() {
        onHold = false;
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }
}
