// Stand-in for the Twilio Video SDK (com.twilio.video), which no registry serves here:
// no room server, camera or media engine.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class Room {
    private final Listener listener;
    private boolean disconnected;

    Room(Listener listener) {
        this.listener = listener;
    }

    /** No remote party ever joins the stand-in room. */
    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>();
    }

    public void disconnect() {
        if (disconnected) return;
        disconnected = true;
        Video.post(() -> listener.onDisconnected(this, null));
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
    }
}
