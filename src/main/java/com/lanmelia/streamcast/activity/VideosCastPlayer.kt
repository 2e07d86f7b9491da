/*
 * Casts a queue of local videos to a Cast receiver and mirrors the receiver's state in a list
 * screen. onCreate turns the intent's id list, or the saved last cast when resuming, into Media
 * rows for the adapter. onResume attaches to the cast context and listens for the local server's
 * start broadcast. That broadcast supplies baseUrl and triggers loadQueue, which sends one queue
 * item per row with its list index in the metadata. Status callbacks read that index back to
 * highlight the playing row and set the repeat icon, and onPause detaches everything so the next
 * onResume rebuilds it.
 */
package com.lanmelia.streamcast.activity

import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.PopupMenu

import adapter.MediaQueueAdapter

import base.BaseActivity
import receiver.ServerStartReceiver

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import util.PopupMenuIcons
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.mediastore.LastCast
import com.lanmelia.streamcast.model.mediastore.Media

import databinding.VideosCastPlayerBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import loader.MediaLoader

import org.json.JSONObject

import container.AppContainer

class VideosCastPlayer : BaseActivity() {

    /**
     * When resuming, nothing is sent: the receiver already holds a queue, so only the highlighted
     * row is synced and the flag is cleared, making later calls load a fresh queue. With no remote
     * client (no active session) the call does nothing.
     */
    fun loadQueue() {
        if (resumePlay) {
            syncCurrentPosition()
            resumePlay = false
        } else {
            remoteMediaClient?.let { remoteMedia ->
                val queueList =
                    mediaList.mapIndexed { index: Int, it: Media ->
                        val description = "Find ${getString(R.string.app_name)} on Google Play Store"
                        val metaData = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
                            putString(MediaMetadata.KEY_TITLE, it.displayName)
                            putString(MediaMetadata.KEY_SUBTITLE, description)
                            // The list index stored here is what syncCurrentPosition reads back to
                            // find the playing row; for example, the second row gets position 1.
                            putInt("position", index)
                            putInt("uid", it.uid)
                            // With a server URL the poster is the row's own image, for example uid
                            // 12 gives "<baseUrl>/12.jpg"; without one, a fixed poster address
                            // carrying the package name is used.
                            baseUrl?.let { url: String ->
                                val imageUrl = Uri.parse("$url/${it.uid}.jpg")
                                addImage(WebImage(imageUrl))
                            } ?: run {
                                val cacheImagePhpPath =
                                    String.format(
                                        "https://media.example/CastIcon.php?client=%s",
                                        packageName
                                    )
                                val posterUri = Uri.parse(cacheImagePhpPath)
                                addImage(WebImage(posterUri))
                            }
                        }
                        // The stream address follows the same pattern as the poster, so uid 12 is
                        // served as "<baseUrl>/12.mp4".
                        val url = "${baseUrl}/${it.uid}.mp4"
                        val mediaInfo = MediaInfo.Builder(url).apply {
                            setContentType("video/mp4")
                            setMetadata(metaData)
                            setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        }
                        val queueItem =
                            MediaQueueItem.Builder(mediaInfo.build()).apply {
                                // Autoplay lets the receiver move on to the next item by itself
                                // when one finishes.
                                setAutoplay(true)
                            }
                        queueItem.build()
                    }
                // The queue starts at the first item with repeat off, so any repeat mode picked
                // earlier is replaced until the menu is used again.
                remoteMedia.queueLoad(queueList.toTypedArray(), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, JSONObject())
                queueLoaded = true
                // The ids recorded in onCreate are saved only after a queue has been sent, so a
                // later resume can rebuild the same list.
                init.app.mediaStore.saveLastCast(lastCast)
            }
        }
    }

    private var mediaAdapter: MediaQueueAdapter? = null
    private lateinit var binding: VideosCastPlayerBinding
    private lateinit var init: AppContainer
    private var sessionManager: CastContext? = null
    private var sessionListener: CastStateListener? = null
    private var remoteMediaClient: RemoteMediaClient? = null
    private var castDevice: CastDevice? = null
    private var remoteClientCallback: RemoteMediaClient.Callback? = null
    /**
     * Set once a queue is sent; nothing in this class reads it.
     */
    private var queueLoaded = false
    /**
     * Null until the SERVER_STARTED broadcast arrives.
     */
    private var baseUrl: String? = null
    private var serverReceiver: ServerStartReceiver? = null
    /**
     * True only until the first loadQueue call.
     */
    private var resumePlay = false
    /**
     * Filled by the loader callback; its indices are the "position" values sent to the receiver.
     */
    private var mediaList: MutableList<Media> = mutableListOf()
    /**
     * Starts at -1, which no reported index equals, so the first status update always selects a
     * row.
     */
    private var currentPosition = -1
    private var lastCast = LastCast()

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tying the callback to this activity makes system back close the screen, the same as the
        // back button.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        binding = VideosCastPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        init = AppContainer(this, application as App)

        // Without a "resume_play" extra the flag stays false and the id list drives the screen.
        val list = intent?.getIntegerArrayListExtra("list")?.toMutableList()
        intent?.let { resumePlay = it.getBooleanExtra("resume_play", false) }

        if (resumePlay) {
            // Resuming rebuilds the list from the saved last cast instead of the intent; with
            // nothing saved the screen closes.
            val cast: LastCast? = (init.app as App)
                .mediaStore.loadLastCast()
            if (cast != null) {
                val loaderCallback: (List<Media>) -> Unit = { medias ->
                    mediaList = medias.toMutableList()
                    mediaAdapter = MediaQueueAdapter(this).also { it.setItem(mediaList); binding.recyclerView.adapter = it }
                }
                val arg = cast.list
                MediaLoader(this).load(0, "DESC", null, arg, loaderCallback)
            } else {
                Toast.makeText(this, "Media is empty", Toast.LENGTH_LONG).show()
                finish()
                // Returning here skips the click listener setup, since the activity is already
                // finishing.
                return
            }
        } else {
            // A missing list extra and an empty list both end in the same toast and finish.
            list?.let { ids: MutableList<Int> ->
                if (ids.isEmpty()) {
                    Toast.makeText(this, "Media is empty", Toast.LENGTH_LONG).show()
                    finish()
                    return
                } else {
                    // The ids and media type are kept in lastCast for loadQueue to save and for
                    // refreshCastState to attach the session id to.
                    lastCast.list = ids
                    lastCast.mediaType = 0
                    val callback: (List<Media>) -> Unit = { medias ->
                        mediaList = medias.toMutableList()
                        mediaAdapter = MediaQueueAdapter(this).also { it.setItem(mediaList); binding.recyclerView.adapter = it }
                    }
                    MediaLoader(this).load(0, "DESC", null, ids, callback)
                    (application as App).startLocalServer()
                }
            } ?: run {
                Toast.makeText(this, "Media is empty", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }

        binding.backBtn.setOnClickListener {
            finish()
        }
        binding.setting.setOnClickListener { showRepeatMenu() }
    }

    fun showRepeatMenu() {
        val menuHelper = PopupMenu(this@VideosCastPlayer, binding.setting)
        menuHelper.menuInflater.inflate(R.menu.menu_repeat_mode, menuHelper.menu)
        PopupMenuIcons(this@VideosCastPlayer, menuHelper)
        menuHelper.apply {
            // The icon changes at once; if no client is attached the repeat mode is not sent, and
            // the next status update resets the icon to the receiver's actual mode.
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.videosRepeatList -> {
                        binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_24)
                        remoteMediaClient?.queueSetRepeatMode(MediaStatus.REPEAT_MODE_REPEAT_ALL, null)
                        true
                    }
                    R.id.videosRepeatOne -> {
                        binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_one_24)
                        remoteMediaClient?.queueSetRepeatMode(MediaStatus.REPEAT_MODE_REPEAT_SINGLE, null)
                        true
                    }
                    R.id.videosRepeatOff -> {
                        binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_off_24)
                        remoteMediaClient?.queueSetRepeatMode(MediaStatus.REPEAT_MODE_REPEAT_OFF, null)
                        true
                    }
                    else -> false
                }
            }
        }.show()
    }

    fun registerServerReceiver() {
        // The null check keeps a second onResume from registering another receiver; onPause clears
        // the field so the next resume registers again.
        if (serverReceiver == null) {
            serverReceiver = ServerStartReceiver { intent ->
                if (intent.action == "SERVER_STARTED") {
                    baseUrl = intent.getStringExtra(ServerStartReceiver.URL)
                    // Only a started server triggers loading, because the queue URLs need baseUrl.
                    connectCast(false)
                }
            }
            val intentFilter = IntentFilter().apply {
                addAction("SERVER_STARTED")
                addAction("SERVER_FAILED")
            }
            registerReceiver(serverReceiver, intentFilter)
        }
    }

    override fun onResume() {
        super.onResume()
        // Passing true attaches listeners and reads the current session without loading; loading
        // waits for the server broadcast.
        connectCast(true)
        registerServerReceiver()
        // Brings the highlighted row and repeat icon up to date with a receiver that may have
        // moved on while the screen was paused.
        syncCurrentPosition()
    }

    fun connectCast(isPause: Boolean) {
        // The route button and cast context are set up once per resume cycle, because releaseCast
        // nulls the context.
        if (sessionManager == null) {
            CastButtonFactory.setUpMediaRouteButton(this, binding.mediaRouteButton)
            sessionManager = init.app.castManager?.castContext
        }
        if (sessionListener == null) {
            // Refreshing first lets a newly connected session fill castDevice before the name is
            // chosen.
            val listener = CastStateListener { state -> refreshCastState(); updateDeviceName(state) }
            sessionListener = listener
            sessionManager?.addCastStateListener(listener)
        }
        refreshCastState()
        // The listener hears only changes: the state in force now is shown once here.
        updateDeviceName(sessionManager?.castState ?: CastState.NO_DEVICES_AVAILABLE)
        if (isPause) {
            return
        }
        // The load is launched as a coroutine on the main thread instead of running inside this
        // call.
        CoroutineScope(Dispatchers.Main).launch {
            loadQueue()
        }
    }

    fun updateDeviceName(connectionState: Int) {
        // The fallback text stays unless the state is connected and a device is known; a friendly
        // name wins over the model, for example a blank friendly name with model "X" shows "Cast
        // X".
        var deviceName = getString(R.string.no_cast)
        val device = castDevice
        // 4 is the connected cast state
        if (connectionState == CastState.CONNECTED && device != null) {
            if (device.friendlyName.isNotEmpty()) {
                deviceName = device.friendlyName
            } else {
                if (device.modelName.isNotEmpty()) {
                    deviceName = "Cast ${device.modelName}"
                }
            }
        }
        binding.deviceName.text = deviceName
    }

    fun refreshCastState() {
        val sessionManager: CastContext? = sessionManager
        if (
            sessionManager != null
        ) {
            val castSession = sessionManager.sessionManager?.currentCastSession
            val id = castSession?.sessionId
            // The session id is recorded only once lastCast holds ids.
            if (id != null && lastCast.list.isNotEmpty()) {
                lastCast.castSession = id
            }
        }
        // Device and client are cached only when null, so they are reread from the current session
        // after releaseCast clears them.
        if (castDevice == null) {
            castDevice = sessionManager?.sessionManager?.currentCastSession?.castDevice
        }
        if (remoteMediaClient == null) {
            remoteMediaClient = sessionManager?.sessionManager?.currentCastSession?.remoteMediaClient
        }
        // With no session yet there is no client: the refresh after a connect registers it.
        if (remoteMediaClient == null) return
        // The callback is registered at most once per client, and each status update resyncs the
        // highlighted row.
        if (remoteClientCallback == null) {
            val callback = object : RemoteMediaClient.Callback() {
                override fun onStatusUpdated() {
                    syncCurrentPosition()
                }
            }
            remoteClientCallback = callback
            remoteMediaClient?.registerCallback(callback)
        }
    }

    fun syncCurrentPosition() {
        try {
            val metaData =
                remoteMediaClient
                    ?.currentItem
                    ?.media
                    ?.metadata
            if (metaData != null) {
                // Before the loader has filled the list there is no row to highlight.
                if (mediaList.isEmpty()) {
                    return
                }
                val position = metaData.getInt("position")
                // An unchanged index returns early, so the adapter and scrolling are not touched
                // on every status update; the repeat icon still follows the receiver.
                if (currentPosition == position) {
                    updateRepeatIcon()
                    return
                }
                currentPosition = position
                // Only non-negative indices select a row, and only when the adapter already has
                // items.
                if (position >= 0) {
                    val adapter = mediaAdapter
                    if (adapter != null && adapter.itemCount > 0) {
                        adapter.setSelectedPosition(currentPosition)
                        binding.recyclerView.scrollToPosition(currentPosition)
                    }
                }
            }
            updateRepeatIcon()
        } catch (e: Exception) {
        }
    }

    fun updateRepeatIcon() {
        // Without a client or a status there is no mode to show, so the icon is left unchanged.
        val rem = remoteMediaClient ?: return
        val mediaStatus = rem.mediaStatus ?: return

        // Modes other than these three leave the icon unchanged.
        when (mediaStatus.queueRepeatMode) {
            MediaStatus.REPEAT_MODE_REPEAT_OFF -> binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_off_24)
            MediaStatus.REPEAT_MODE_REPEAT_ALL -> binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_24)
            MediaStatus.REPEAT_MODE_REPEAT_SINGLE -> binding.repeatModeIcon.setImageResource(R.drawable.ic_baseline_repeat_one_24)
        }
    }

    /**
     * Listeners are removed before the fields are cleared, since the removal calls need the old
     * references; afterwards every field is null so connectCast and refreshCastState set them up
     * again.
     */
    fun releaseCast() {
        sessionListener?.let {
            sessionManager?.removeCastStateListener(it)
        }
        remoteClientCallback?.let {
            remoteMediaClient?.unregisterCallback(it)
        }
        remoteClientCallback = null
        sessionManager = null
        sessionListener = null
        castDevice = null
        remoteMediaClient = null
    }

    override fun onPause() {
        super.onPause()
        // Clearing the field lets onResume register a new receiver and keeps onDestroy from
        // unregistering this one a second time.
        serverReceiver?.let {
            unregisterReceiver(it)
            serverReceiver = null
        }
        releaseCast()
    }

    override fun onDestroy() {
        super.onDestroy()
        serverReceiver?.let {
            unregisterReceiver(it)
            serverReceiver = null
        }
        // After onPause has already run, this call finds every field null and does nothing.
        releaseCast()
    }

}
