// Stand-in for the Twilio Video SDK (com.twilio.video), which no registry serves here:
// no room server, camera or media engine, so only the access token is kept.
package com.twilio.video;

import java.util.List;

public class ConnectOptions {
    final String accessToken;

    private ConnectOptions(Builder b) {
        accessToken = b.accessToken;
    }

    public static class Builder {
        private final String accessToken;

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            return this;
        }

        public Builder preferVideoCodecs(List<VideoCodec> preferredVideoCodecs) {
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
