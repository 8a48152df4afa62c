// Stand-in for the Plivo endpoint SDK (com.plivo.endpoint), which no registry serves: what incoming and outgoing
// calls share; hold and mute only record their state.
package com.plivo.endpoint;

public abstract class Call {
    private boolean onHold;
    private boolean muted;

    public abstract void hangup();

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
