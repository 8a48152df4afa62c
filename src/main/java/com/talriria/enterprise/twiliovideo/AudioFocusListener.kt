package com.talriria.enterprise.twiliovideo

import android.media.AudioManager

/**
 * Stateless singleton, so one shared instance serves every focus request.
 */
object AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    // Audio focus changes are ignored.
    override fun onAudioFocusChange(focusChange: Int) {
    }
}
