/*
 * Reacts to Cast state changes on the video screen. Every change updates the shown device name,
 * and a CONNECTED state calls connectCast(false) only while castStarted is false. Activity results
 * are received and ignored.
 */
package player

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.lanmelia.streamcast.activity.VideoCastPlayer

/**
 * Cast state listener of VideoCastPlayer: shows the device name, and once a device connects
 * after the screen opened, attaches to its session and loads the movie. Also the (empty)
 * activity-result callback the screen registers.
 */
class PlayerStateCallback(val activity: VideoCastPlayer) : CastStateListener, ActivityResultCallback<ActivityResult> {
    override fun onCastStateChanged(state: Int) {
        activity.updateDeviceName(state)
        if (state == CastState.CONNECTED && !activity.castStarted) activity.connectCast(false)
    }

    override fun onActivityResult(result: ActivityResult?) {}
}
