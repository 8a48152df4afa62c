// Stand-in for the Twilio Video SDK's WebRTC classes (tvi.webrtc), which no registry serves here: a codec name, read
// from the device's MediaCodecList.
package tvi.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoCodecInfo {
    public final String name;

    public VideoCodecInfo(String name) {
        this.name = name;
    }

    /** "H264" / "VP8" for each of the device's encoders (or decoders) of video/avc / video/x-vnd.on2.vp8. */
    static VideoCodecInfo[] fromMediaCodecList(boolean encoders) {
        Set<String> names = new LinkedHashSet<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoders) continue;
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) names.add("H264");
                if ("video/x-vnd.on2.vp8".equalsIgnoreCase(type)) names.add("VP8");
            }
        }
        VideoCodecInfo[] result = new VideoCodecInfo[names.size()];
        int i = 0;
        for (String n : names) result[i++] = new VideoCodecInfo(n);
        return result;
    }
}
