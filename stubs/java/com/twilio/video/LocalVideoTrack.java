// Stand-in for the Twilio Video SDK (com.twilio.video), which no registry serves here:
// no room server, camera or media engine.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tvi.webrtc.VideoSink;

public class LocalVideoTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    LocalVideoTrack() {
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return new LocalVideoTrack();
    }

    public void release() {
        sinks.clear();
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
