/*
 * Type 14 expects an AudioUtils target and reports the current STREAM_MUSIC volume, whatever the
 * intent carries. Every other type expects a Callback target and forwards the intent unchanged. A
 * target of the wrong kind throws ClassCastException on the first broadcast.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import util.AudioUtils

/**
 * The video player's receivers: with one argument every intent goes to the callback; case 14 is
 * the volume receiver, which tells AudioUtils' listener the music volume.
 */
class PlayerReceiver(private val target: Any, private val type: Int = 0) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (type) {
            14 -> {
                val audioUtils = target as AudioUtils
                audioUtils.volumeListener?.onVolumeChanged(audioUtils.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            }
            else -> (target as Callback).onReceive(intent)
        }
    }

    interface Callback {
        fun onReceive(intent: Intent)
    }
}
