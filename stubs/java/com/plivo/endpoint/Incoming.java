// Stand-in for the Plivo endpoint SDK (com.plivo.endpoint), which no registry serves: an incoming call (never created
// by this stand-in); it only records its state.
package com.plivo.endpoint;

public class Incoming extends Call {
    private boolean ended;

    Incoming() {
    }

    public void hangup() {
        ended = true;
    }
}
