// Stand-in for the Twilio Video SDK (com.twilio.video), which no registry serves here:
// no room server, camera or media engine.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    private LocalAudioTrack() {
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack();
    }

    public void release() {
    }
}
