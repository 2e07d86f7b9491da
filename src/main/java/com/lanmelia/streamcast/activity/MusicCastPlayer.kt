/*
 * Drives the cast screen. On create it takes a list of track ids from the launch intent, or the
 * saved LastCast when resuming, and hands it to MediaLoader. loadQueueToCast later turns mediaList
 * into one Cast queue whose stream and cover URLs are built on mediaBaseUrl. onResume attaches the
 * activity to the shared CastContext, a RemoteMediaClient callback and a server broadcast receiver
 * that supplies mediaBaseUrl, and onPause and onDestroy detach them again. Because the nullable
 * cast fields are cleared together by releaseCastSession and filled lazily by initCastSession and
 * refreshCastState, each resume acquires and registers everything afresh.
 */
package com.lanmelia.streamcast.activity

import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import player.NowPlayingTask
import listeners.BackPressHandler
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import adapter.MediaQueueAdapter
import callback.RemoteMediaCallback
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textview.MaterialTextView
import util.PopupMenuIcons
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.mediastore.LastCast
import com.lanmelia.streamcast.model.mediastore.Media
import container.AppContainer
import databinding.MusicCastPlayerBinding
import loader.MediaLoader
import mediaclient.RemoteMediaClientCallback
import mediaload.MediaLoadCallback
import receiver.ServerStartReceiver
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MusicCastPlayer : AppCompatActivity() {

    lateinit var binding: MusicCastPlayerBinding
    var castContext: CastContext? = null
    var castSessionListener: RemoteMediaCallback? = null
    /**
     * Taken from the current cast session by refreshCastState, so it stays null until a session
     * exists, and releaseCastSession resets it to null.
     */
    var remoteMediaClient: RemoteMediaClient? = null
    var castDevice: CastDevice? = null
    var remoteMediaCallback: RemoteMediaClientCallback? = null
    /**
     * Set to true by loadQueueToCast right after queueLoad is sent.
     */
    var autoplayStarted = false
    /**
     * Base for both the .mp3 and .jpg URLs built per item in loadQueueToCast; it is assigned from
     * the URL extra of the server broadcast.
     */
    var mediaBaseUrl: String? = null
    var mediaAdapter: MediaQueueAdapter? = null
    /**
     * Non-null exactly while registered: registerServerReceiver sets it only when null, and
     * onPause and onDestroy unregister it and null it, so registration and unregistration each
     * happen once.
     */
    var serverStateReceiver: ServerStartReceiver? = null
    lateinit var appContainer: AppContainer

    /**
     * Added to onBackPressedDispatcher in onCreate with this activity as lifecycle owner.
     */
    val backPressedCallback = BackPressHandler(this, 2)

    companion object {
        // Zero; passed as the first MediaLoader.load argument and also used as the lower bound for
        // the index and item count checks in syncPlaybackPosition.
        const val DEFAULT_VALUE = 0

        /**
         * Sends the media list to the connected Cast device as one queue, or, when resuming,
         * only syncs the playback position with what the device is already playing.
         */
        @JvmStatic
        fun loadQueueToCast(castContext: MusicCastPlayer) {

            // When resuming, sync with the item the device is already playing
            if (castContext.resumePending) {
                // Clearing the flag after the sync means a later call to loadQueueToCast builds
                // and sends the full queue.
                castContext.syncPlaybackPosition()
                castContext.resumePending = false
            } else {
                // Load the entire media list to the Google Cast device
                val client = castContext.remoteMediaClient
                // With no client yet, nothing is sent, autoplayStarted stays false and the
                // LastCast is not saved.
                if (client != null) {
                    val mediaQueueItems = mutableListOf<MediaQueueItem>()

                    // Add each media to the queue as MediaQueueItem
                    castContext.mediaList.forEachIndexed { position, media ->
                        val rateUrl =
                            StringBuilder().append("Find ").append(castContext.getString(R.string.app_name)).append(" on Google Play Store").toString()

                        // Set up MediaMetadata for each item
                        val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                            putString(MediaMetadata.KEY_TITLE, media.displayName)
                            putString(MediaMetadata.KEY_SUBTITLE, rateUrl)
                            // The list index stored as "position" is what syncPlaybackPosition
                            // reads back from the device's current item to find the row to
                            // highlight; e.g. the third track carries position 2.
                            putInt("position", position)
                            // The same uid names this item's cover and stream files on the server.
                            putInt("uid", media.uid)

                            // Only records whether a base URL was present; no image is downloaded
                            // here, only its URL is attached.
                            var imageLoadSuccessful = false
                            if (castContext.mediaBaseUrl != null) {
                                // Use the cover served next to the media file
                                val mediaIconUrl = Uri.parse("${castContext.mediaBaseUrl}/${media.uid}.jpg")
                                addImage(WebImage(mediaIconUrl))
                                imageLoadSuccessful = true
                            }
                            // Without a media base URL, use the fallback image
                            if (!imageLoadSuccessful) {
                                // The fallback URL carries the app's package name as a query
                                // parameter.
                                val fallbackImageUrl =
                                    Uri.parse("https://media.example/CastIcon.php?client=${castContext.packageName}")
                                addImage(WebImage(fallbackImageUrl))
                            }
                        }

                        // Create the MediaInfo for this item
                        val mediaUrl = "${castContext.mediaBaseUrl}/${media.uid}.mp3"
                        val mediaInfo = MediaInfo.Builder(mediaUrl).apply {
                            setContentType("audio/mp3")
                            setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            setMetadata(mediaMetadata)
                        }.build()

                        // Build MediaQueueItem for each media
                        val queueItem = MediaQueueItem.Builder(mediaInfo).apply {
                            // Autoplay on each item lets the device move on to the next queue
                            // entry when the current one ends.
                            setAutoplay(true)
                        }.build()

                        mediaQueueItems.add(queueItem)
                    }
                    // Load the entire queue as a batch
                    client.queueLoad(mediaQueueItems.toTypedArray(), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, JSONObject())
                    // Mark the queue as sent
                    castContext.autoplayStarted = true
                    // Persists the LastCast built in onCreate and refreshCastState (track ids,
                    // media type 2, session id), which a later resume_play launch reads back
                    // through loadLastCast.
                    castContext.appContainer.app.mediaStore.saveLastCast(castContext.lastCast)
                }
            }
        }
    }

    /**
     * Stays empty until the loaded media are assigned; loadQueueToCast sends one queue item per
     * entry, and syncPlaybackPosition does nothing while it is empty.
     */
    var mediaList: List<Media> = mutableListOf()
    /**
     * -1 means none yet, so the first synced position, even 0, always counts as a change.
     */
    var currentIndex: Int = -1 // Index of the item currently playing on the device

    /**
     * Collects what a resume needs: onCreate sets the id list and media type, and refreshCastState
     * adds the session id.
     */
    var lastCast: LastCast = LastCast()

    /**
     * Read from the resume_play extra; it selects the saved-list path in onCreate and the
     * sync-only path in loadQueueToCast, which resets it.
     */
    var resumePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        // Inflated without a parent; the root is cast to ConstraintLayout below, so the layout's
        // root must be one.
        val view = layoutInflater.inflate(R.layout.music_cast_player, null, false)

        // Looks up a required child of the inflated layout and fails like a generated view binding
        fun requireChild(id: Int): View = view.findViewById<View>(id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val adView = requireChild(R.id.adView) as RelativeLayout
        val albumArt = requireChild(R.id.albumArt) as ShapeableImageView
        val backBtn = requireChild(R.id.backBtn) as ShapeableImageView
        val btnNext = requireChild(R.id.btnNext) as ShapeableImageView
        val btnPlayPause = requireChild(R.id.btnPlayPause) as ShapeableImageView
        val btnPrev = requireChild(R.id.btnPrev) as ShapeableImageView
        val currentDuration = requireChild(R.id.currentDuration) as MaterialTextView
        val currentPlaying = requireChild(R.id.currentPlaying) as MaterialTextView
        val deviceName = requireChild(R.id.deviceName) as MaterialTextView
        val layoutBG = requireChild(R.id.layoutBG)
        // These containers are only checked for presence and type; the binding constructor does
        // not take them.
        requireChild(R.id.layoutBtnController) as ConstraintLayout
        requireChild(R.id.layoutController) as ConstraintLayout
        requireChild(R.id.layoutSeekBar) as ConstraintLayout
        requireChild(R.id.layoutTitle) as ConstraintLayout
        requireChild(R.id.layoutTop) as ConstraintLayout
        val loading = requireChild(R.id.loading) as CircularProgressIndicator
        val mediaRouteButton = requireChild(R.id.mediaRouteButton) as MediaRouteButton
        val recyclerView = requireChild(R.id.recyclerView) as RecyclerView
        val repeatModeIcon = requireChild(R.id.repeatModeIcon) as ShapeableImageView
        val seekBar = requireChild(R.id.seekBar) as AppCompatSeekBar
        val setting = requireChild(R.id.setting) as ShapeableImageView
        val totalDuration = requireChild(R.id.totalDuration) as MaterialTextView

        val root = view as ConstraintLayout
        // Arguments are positional and must follow the order of MusicCastPlayerBinding's
        // constructor.
        binding = MusicCastPlayerBinding(
            root,
            adView,
            albumArt,
            backBtn,
            btnNext,
            btnPlayPause,
            btnPrev,
            currentDuration,
            currentPlaying,
            deviceName,
            layoutBG,
            loading,
            mediaRouteButton,
            recyclerView,
            repeatModeIcon,
            seekBar,
            setting,
            totalDuration
        )
        setContentView(root)

        // Created before the branches below because the resume path reads mediaStore through it.
        appContainer = AppContainer(this, application as App)

        val launchIntent = intent
        val trackList: List<Int>?
        if (launchIntent != null) {
            // A missing extra yields null, which the non-resume branch treats like an empty list.
            trackList = launchIntent.getIntegerArrayListExtra("list")?.toMutableList()
            resumePending = launchIntent.getBooleanExtra("resume_play", false)
        } else {
            trackList = null
        }

        // Resuming replays the list saved in mediaStore instead of the intent's "list" extra.
        // With nothing saved, the screen closes.
        if (resumePending) {
            val session = appContainer.app.mediaStore.loadLastCast()

            if (session == null) {
                Toast.makeText(this, "Media is empty", Toast.LENGTH_LONG).show()
                finish()
                return
            }

            // Uses the ids saved in the LastCast; unlike the fresh branch, this path does not call
            // startLocalServer.
            MediaLoader(this)
                .load(
                    DEFAULT_VALUE,
                    "DESC",
                    null,
                    session.list,
                    MediaLoadCallback(this, 0)
                )
        } else {
            if (trackList.isNullOrEmpty()) {
                Toast.makeText(this, "Media is empty", Toast.LENGTH_LONG).show()
                finish()
                return
            }

            // Recorded now so that saveLastCast in loadQueueToCast can persist the requested ids
            // for a later resume.
            lastCast.setList(trackList)
            lastCast.setMediaType(2)

            MediaLoader(this)
                .load(
                    DEFAULT_VALUE,
                    "DESC",
                    null,
                    trackList,
                    MediaLoadCallback(this, 0)
                )
            (application as App).startLocalServer()
        }

        binding.backBtn.setOnClickListener {
            finish()
        }
    }

    /**
     * Repeats onPause's cleanup; the null checks and cleared fields make this second pass do
     * nothing when onPause already ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        serverStateReceiver?.apply {
            unregisterReceiver(this)
            serverStateReceiver = null
        }
        releaseCastSession()
    }

    /**
     * Listeners are removed before the references are dropped, because removal needs castContext
     * and remoteMediaClient still set; clearing everything lets initCastSession and
     * refreshCastState re-acquire and re-register on the next resume.
     */
    fun releaseCastSession() {
        // Unregister the cast state listener from CastContext
        castSessionListener?.let { castContext?.removeCastStateListener(it) }

        // Unregister the RemoteMediaClientCallback from RemoteMediaClient
        remoteMediaCallback?.let { remoteMediaClient?.unregisterCallback(it) }

        // Clear references
        remoteMediaCallback = null
        castContext = null
        castSessionListener = null
        castDevice = null
        remoteMediaClient = null
    }

    /**
     * Unregisters the `serverStateReceiver` if it is registered and releases the Cast session
     * by calling `releaseCastSession()`.
     */
    override fun onPause() {
        super.onPause()
        serverStateReceiver?.apply {
            unregisterReceiver(this)
            serverStateReceiver = null
        }
        releaseCastSession()
    }

    override fun onResume() {
        super.onResume()
        // Passing true skips the waitForCast coroutine; the cast fields are obtained first so that
        // syncPlaybackPosition can read remoteMediaClient.
        initCastSession(true)
        registerServerReceiver()
        syncPlaybackPosition()
    }

    /**
     * Reads the repeat mode from the client's current MediaStatus; with no client, no status or
     * any other mode, the icon is left unchanged.
     */
    fun updateRepeatModeIcon() {
        when (remoteMediaClient?.mediaStatus?.queueRepeatMode) {
            MediaStatus.REPEAT_MODE_REPEAT_OFF -> {
                binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_off_24)
            }

            MediaStatus.REPEAT_MODE_REPEAT_ALL -> {
                binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_24)
            }

            MediaStatus.REPEAT_MODE_REPEAT_SINGLE -> {
                binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_one_24)
            }

            else -> {

            }
        }
    }

    fun showRepeatModeMenu() {
        // Anchored to the settings button.
        val popupMenu = PopupMenu(this, binding.setting)
        popupMenu.menuInflater.inflate(R.menu.menu_repeat_mode, popupMenu.menu)
        PopupMenuIcons(this, popupMenu)
        // The same RemoteMediaCallback type serves both as cast state listener and as menu click
        // listener; a new instance is made for each menu.
        popupMenu.setOnMenuItemClickListener(
            RemoteMediaCallback(this)
        )
        popupMenu.show()
    }

    /**
     * Register a receiver to listen for server state changes and trigger refresh.
     */
    fun registerServerReceiver() {
        if (serverStateReceiver == null) {
            serverStateReceiver = ServerStartReceiver() {
                // Both SERVER_STARTED and SERVER_FAILED run this lambda; a broadcast without the
                // URL extra sets mediaBaseUrl to null before the refresh.
                mediaBaseUrl = it.getStringExtra(ServerStartReceiver.URL)
                refreshCastState()
            }

            // Create an IntentFilter to listen to both server started and failed broadcasts
            val filter = IntentFilter().apply {
                addAction("SERVER_STARTED")
                addAction("SERVER_FAILED")
            }
            registerReceiver(serverStateReceiver, filter)
        }
    }

    /**
     * With lastSession true, as from onResume, it returns before launching waitForCast; with
     * false, it also launches waitForCast on the main dispatcher.
     */
    fun initCastSession(lastSession: Boolean) {
        if (castContext == null) {
            // Runs whenever castContext is null, which includes every resume after
            // releaseCastSession has cleared it.
            CastButtonFactory.setUpMediaRouteButton(this, binding.mediaRouteButton)
            castContext = appContainer.app.castManager?.castContext
        }
        if (castSessionListener == null) {
            castSessionListener = RemoteMediaCallback(this)
            castContext?.addCastStateListener(castSessionListener!!)
        }
        refreshCastState()
        // The listener hears only changes: the state in force now is shown once here.
        updateDeviceName(castContext?.castState ?: CastState.NO_DEVICES_AVAILABLE)

        if (lastSession) return

        CoroutineScope(Dispatchers.Main).launch {
            waitForCast(this@MusicCastPlayer)
        }
    }

    /**
     * When connected, a friendly name such as "Kitchen" is shown as is; a blank friendly name with
     * model "X" shows "Cast X"; any other state, or no device, shows R.string.no_cast.
     */
    fun updateDeviceName(state: Int) {
        binding.deviceName.text = if (state == CastState.CONNECTED) {
            if (castDevice?.friendlyName?.isNotEmpty() == true) castDevice?.friendlyName
            else if (castDevice?.modelName?.isNotEmpty() == true) "Cast ${castDevice?.modelName}"
            else getString(R.string.no_cast)
        } else {
            getString(R.string.no_cast)
        }
    }

    /**
     * Reads the "position" int that loadQueueToCast stored in the current item's metadata and acts
     * only when it differs from currentIndex; e.g. device on position 3 with currentIndex 1 sets
     * currentIndex to 3, selects and scrolls to row 3, and starts a NowPlayingTask. Any exception
     * is swallowed.
     */
    fun syncPlaybackPosition() {
        try {
            remoteMediaClient?.let { client ->
                val mediaStatus = client.currentItem?.media
                val uid = mediaStatus?.metadata
                // The returns below leave the whole method because let is inline, so an empty list
                // or an unchanged index also skips updateRepeatModeIcon.
                if (uid != null) {
                    if (mediaList.isEmpty()) {
                        return
                    }
                    var index = uid.getInt("position")
                    if (currentIndex == index) {
                        return
                    } else {
                        currentIndex = index
                    }
                    // A negative position is still stored in currentIndex but selects nothing.
                    if (index >= DEFAULT_VALUE) {
                        mediaAdapter?.let {
                            // Row selection waits until the adapter has items.
                            if (it.itemCount > DEFAULT_VALUE) {
                                it.setSelectedPosition(currentIndex)
                                binding.recyclerView.scrollToPosition(currentIndex)
                            }
                        }
                        mediaList[currentIndex]?.let { media ->
                            val executor = Executors.newCachedThreadPool()
                            // NowPlayingTask is given the executor that runs it.
                            executor.execute(NowPlayingTask(media, this, executor, 12))
                        }
                    }
                }
            }
            updateRepeatModeIcon()
        } catch (_: Exception) {

        }
    }

    /**
     * Called from initCastSession and from the server broadcast; it fills only the cast fields
     * that are still null, so a connection made after the first call is picked up on a later
     * refresh.
     */
    fun refreshCastState() {
        castContext?.sessionManager?.currentCastSession?.sessionId?.let {
            // The session id is recorded only once lastCast holds ids, which the fresh-launch
            // branch sets in onCreate.
            if (lastCast.list.isNotEmpty()) {
                lastCast.setCastSession(it)
            }
        }

        if (castDevice == null) {
            castDevice = castContext?.sessionManager?.currentCastSession?.castDevice
        }

        if (remoteMediaClient == null) {
            remoteMediaClient =
                castContext?.sessionManager?.currentCastSession?.remoteMediaClient
        }

        // With no session yet there is no client: the refresh after a connect registers it.
        if (remoteMediaClient == null) return
        // Register RemoteMediaClientCallback if not already registered
        if (remoteMediaCallback == null) {
            // Registered once per client; the idle reason is checked only at this moment, so a
            // client that is already idle with reason 1 or 4 clears the saved LastCast and closes
            // the screen.
            remoteMediaCallback = RemoteMediaClientCallback(this, 2)
            remoteMediaClient?.registerCallback(remoteMediaCallback!!)

            when (remoteMediaClient?.idleReason) {
                1 -> {
                    appContainer.app.mediaStore.clearLastCast()
                    finish()
                }

                4 -> {
                    appContainer.app.mediaStore.clearLastCast()
                    finish()
                }
            }
        }

    }
}
