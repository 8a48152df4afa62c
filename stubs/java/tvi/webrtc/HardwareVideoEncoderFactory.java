// Stand-in for the Twilio Video SDK's WebRTC classes (tvi.webrtc), which no registry serves here.
package tvi.webrtc;

public class HardwareVideoEncoderFactory {
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                       boolean enableH264HighProfile) {
    }

    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.fromMediaCodecList(true);
    }
}
