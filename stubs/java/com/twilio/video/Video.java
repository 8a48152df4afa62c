// Stand-in for the Twilio Video SDK (com.twilio.video), which no registry serves here:
// no room server, camera or media engine.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Video {
    private Video() {
    }

    /** Joins nobody: posts onConnected when the token is non-empty, else onConnectFailure. */
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(listener);
        String token = options.accessToken;
        post(() -> {
            if (token != null && !token.isEmpty()) {
                listener.onConnected(room);
            } else {
                listener.onConnectFailure(room, new TwilioException("Invalid access token"));
            }
        });
        return room;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
