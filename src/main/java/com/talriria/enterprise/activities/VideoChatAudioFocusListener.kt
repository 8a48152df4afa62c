/*
 * Shared audio-focus listener whose callback ignores every focus change.
 */
package com.talriria.enterprise.activities

import android.media.AudioManager

internal object VideoChatAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {}
}
