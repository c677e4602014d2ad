// Stands in for com.telteria.video.base.AudioModeManager of the Telteria video base SDK (not served): keeps the AudioManager in call mode while any conversation holds it.
package com.telteria.video.base;

import android.content.Context;
import android.media.AudioManager;

import com.telteria.video.base.core.VideoContext;

public class AudioModeManager {
    private static final AudioModeManager instance = new AudioModeManager();
    private int count;
    private int savedMode;

    public static AudioModeManager getInstance() {
        return instance;
    }

    /** The first holder switches to MODE_IN_COMMUNICATION. */
    public synchronized void register() {
        if (count++ == 0) {
            AudioManager audioManager = audioManager();
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /** The last holder restores the mode found at the first register. */
    public synchronized void unregister() {
        if (count > 0 && --count == 0) {
            audioManager().setMode(savedMode);
        }
    }

    private static AudioManager audioManager() {
        return (AudioManager) VideoContext.getInstance().getAndroidContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }
}
