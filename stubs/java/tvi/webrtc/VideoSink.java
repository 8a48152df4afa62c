// Stand-in for the Twilio Video SDK's WebRTC classes (tvi.webrtc), which no registry serves here.
package tvi.webrtc;

public interface VideoSink {
}
