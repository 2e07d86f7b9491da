/*
 * Holds the state that the video player screen and its menu fragments share. As a ViewModel it
 * outlives a single activity instance across configuration changes. The menu writes screenMode or
 * resizeMode and then bumps uiChanges so a collector reapplies them.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import callbacks.VideoPlayerListener
import com.lanmelia.streamcast.model.config.KeyValue
import container.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import permission.StoragePermission
import storage.StorageUtils

/** State VideoPlayer shares with its menu fragments (MenuFragment, TrackFragment, StorageFragment). */
class PlayerViewModel : ViewModel() {
    /**
     * These three lateinit fields must be assigned before their first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var initializer: AppContainer
    lateinit var storageUtils: StorageUtils
    lateinit var storagePermission: StoragePermission
    /** How the fragments reach the player screen. */
    var listener: VideoPlayerListener? = null
    /** 0 normal, 1 full screen (SystemUiHelper.applyScreenMode). */
    var screenMode = 0
    /** -1 keeps the view's mode, else an AspectRatioFrameLayout.RESIZE_MODE_* value. */
    var resizeMode = -1
    var mediaInfo = ArrayList<KeyValue>()
    /** The fragment waiting for the storage permission (request code 212). */
    var permissionRequester: Any? = null
    /** Bumped by the menu when screenMode or resizeMode changes; PlayerStateCollector applies them. */
    val uiChanges = MutableStateFlow(0)
}
