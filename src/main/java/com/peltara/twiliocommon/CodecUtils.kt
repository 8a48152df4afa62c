/*
 * Checks whether the device's hardware codecs handle H.264 by building WebRTC hardware encoder and
 * decoder factories and scanning the codec names each one advertises.
 */
package com.peltara.twiliocommon

import tvi.webrtc.HardwareVideoDecoderFactory
import tvi.webrtc.HardwareVideoEncoderFactory

object CodecUtils {

    // True only when both a hardware encoder and a hardware decoder support H.264
    @JvmStatic
    fun isH264Supported(): Boolean {
        // The factories are built only to read their codec lists; nothing is encoded or decoded
        // here.
        val encoderFactory = HardwareVideoEncoderFactory(null, true, true)
        val decoderFactory = HardwareVideoDecoderFactory(null)

        var isEncoderSupported = false
        // Names are compared without case, so "H264" matches, and an empty list leaves the flag
        // false.
        for (info in encoderFactory.supportedCodecs) {
            if (info.name.equals("h264", ignoreCase = true)) {
                isEncoderSupported = true
                break
            }
        }

        var isDecoderSupported = false
        for (info in decoderFactory.supportedCodecs) {
            if (info.name.equals("h264", ignoreCase = true)) {
                isDecoderSupported = true
                break
            }
        }

        return isEncoderSupported && isDecoderSupported
    }
}
