// Stand-in for the Twilio Video SDK (com.twilio.video), which no registry serves here:
// no room server, camera or media engine.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer implements VideoCapturer {
    private final String cameraId;

    public CameraCapturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }
}
