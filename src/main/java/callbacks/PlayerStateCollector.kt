/*
 * collect suspends for as long as the flow runs, so invoke returns only when uiChanges completes
 * or the caller's coroutine is cancelled. Each emission reapplies both settings, whatever value it
 * carries.
 */
package callbacks

import com.lanmelia.streamcast.activity.VideoPlayer
import kotlinx.coroutines.CoroutineScope

/** VideoPlayer's collector (run once settings are ready): applies the menu's screen and resize modes. */
class PlayerStateCollector(private val activity: VideoPlayer) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.playerViewModel.uiChanges.collect {
            activity.updateUiVisibility()
            activity.applyResizeMode()
        }
    }
}
