// Stand-in for the Twilio Video SDK (com.twilio.video), which no registry serves here:
// no room server, camera or media engine.
package com.twilio.video;

public class RemoteVideoTrackPublication {
    private final RemoteVideoTrack remoteVideoTrack;

    RemoteVideoTrackPublication(RemoteVideoTrack remoteVideoTrack) {
        this.remoteVideoTrack = remoteVideoTrack;
    }

    /** Null while not subscribed. */
    public RemoteVideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }
}
