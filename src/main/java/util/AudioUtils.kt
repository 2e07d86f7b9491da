/*
 * Holds a screen's AudioManager together with its volume receiver and listener. PlayerReceiver
 * type 14 reads the music volume from audioManager and passes it to volumeListener, so a null
 * listener drops the change.
 */
package util

import android.content.BroadcastReceiver
import android.content.Context
import android.media.AudioManager

/** The audio manager of a player screen, with the volume receiver and who hears of volume changes. */
class AudioUtils(val context: Context, val audioManager: AudioManager) {
    var volumeListener: VolumeListener? = null
    var volumeReceiver: BroadcastReceiver? = null

    interface VolumeListener {
        /** The music stream's volume after a change. */
        fun onVolumeChanged(volume: Int)
    }
}
