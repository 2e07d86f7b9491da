/*
 * Shows the chosen photos in a horizontal strip and sends them to a Cast receiver as a queue, with
 * each photo served at the server's base URL as "<uid>.jpg". onCreate takes photo ids from the
 * intent, or from a saved LastCast when resuming, and loads them through MediaLoader.
 * loadMediaListCallback then builds the adapter and calls setupCast. loadMediaToCast sends the
 * queue only when both a RemoteMediaClient and baseUrl exist, and it can be triggered by the
 * server broadcast, the finished load or an idle player status. onPause and onDestroy drop the
 * receiver, the cast listener and the callback, so onResume must rebuild them.
 */
package com.lanmelia.streamcast.activity

import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast

import listeners.BackPressHandler
import androidx.recyclerview.widget.LinearLayoutManager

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
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.databinding.PhotosCastViewerBinding
import com.lanmelia.streamcast.model.mediastore.LastCast
import com.lanmelia.streamcast.model.mediastore.Media

import adapter.MediaQueueAdapter
import base.BaseActivity
import receiver.ServerStartReceiver
import container.AppContainer
import loader.LoadMediaListCallback
import loader.MediaLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class PhotosCastViewer : BaseActivity() {
    private lateinit var binding: PhotosCastViewerBinding
    private lateinit var appContainer: AppContainer
    private var castContext: CastContext? = null
    private var sessionListener: SessionListener? = null
    private var remoteMediaClient: RemoteMediaClient? = null
    private var castDevice: CastDevice? = null
    private var remoteMediaCallback: RemoteMediaCallback? = null
    /**
     * Starts false and is only ever set to true after a queue load; while false, an IDLE player
     * status calls loadMediaToCast again.
     */
    private var autoplay: Boolean = false
    /**
     * Stays null until a server broadcast with status 0 delivers the URL.
     */
    private var baseUrl: String? = null
    private var serverReceiver: ServerStartReceiver? = null
    private var mediaQueueAdapter: MediaQueueAdapter? = null
    /**
     * Holds the Media objects from the loader, and each element is cast to Media when the queue is
     * built.
     */
    private var mediaList: List<Any> = ArrayList<Any>()
    /**
     * -1 means no receiver item has been seen yet. The value is the "position" stored in the
     * playing item's metadata, which the prev and next buttons compare against the queue bounds.
     */
    private var currentPosition: Int = -1
    /**
     * Records the id list, media type and session id, and is saved after each queue load so a
     * "resume_play" start can rebuild the list.
     */
    private var lastCast = LastCast()
    private val backPressedCallback = BackPressHandler(this, 3)

    /**
     * Read from the intent. When true, the first loadMediaToCast call only syncs the highlighted
     * item instead of sending a new queue, then clears itself so later calls do send one.
     */
    private var resumePlay = false

    /**
     * Either resyncs the strip to the receiver's current item on resume, or builds one
     * MediaQueueItem per photo and loads them all in a single queueLoad.
     */
    fun loadMediaToCast() {
        if (resumePlay) {
            updateMediaPosition()
            resumePlay = false
        }else{
            // The queue goes out once the server's base URL is known (no "null/<uid>.jpg").
            remoteMediaClient?.takeIf { baseUrl != null }?.let { client ->
                val queueItems = mediaList.mapIndexed { index, _ ->
                    val media = mediaList[index] as Media

                    val subtitle = "Find ${getString(R.string.app_name)} on Google Play Store"

                    val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO).apply {
                        putString("com.google.android.gms.cast.metadata.TITLE", media.displayName)
                        putString("com.google.android.gms.cast.metadata.SUBTITLE", subtitle)
                        // The queue index is stored so updateMediaPosition can map the playing
                        // item back to the strip: the third photo gets position 2, matching
                        // adapter row 2.
                        putInt("position", index)
                        putInt("uid", media.uid)
                        if (baseUrl != null) {
                            val url = "$baseUrl/${media.uid}.jpg" // URL for the image
                            val imageUri = Uri.parse(url)
                            addImage(WebImage(imageUri, 0, 0))
                        } else {
                            val imageUrl = String.format(
                                "https://media-server.example/CastIcon.php?client=%s",
                                packageName
                            )
                            val imageUri = Uri.parse(imageUrl)
                            addImage(WebImage(imageUri, 0, 0))
                        }
                    }
                    // The same photo URL is used as the MediaInfo content id.
                    val url = "$baseUrl/${media.uid}.jpg" // URL for the image
                    val photoItem = MediaInfo.Builder(url)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType("image/jpg")
                        .setMetadata(metadata)
                        .build()
                    MediaQueueItem.Builder(photoItem).setAutoplay(true).build()

                }.toTypedArray()

                val customData = JSONObject()
                // Playback starts at index 0 with repeat off, so the queue stops after the last
                // photo.
                client.queueLoad(queueItems, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, customData)
                // Prevents later IDLE statuses from reloading the queue.
                autoplay = true
                appContainer.app.mediaStore.saveLastCast(lastCast)
            }
        }
    }

    /**
     * The null check keeps one receiver registered at a time. Both actions are listened for, but
     * only status 0 stores the URL and sends the queue.
     */
    private fun registerServerReceiver() {
        if (serverReceiver == null) {
            serverReceiver = ServerStartReceiver(callback = { status, url ->
                when (status) {
                    0 -> {
                        baseUrl = url
                        loadMediaToCast()
                    }
                }
            })
            val filter = IntentFilter().apply {
                addAction("SERVER_STARTED")
                addAction("SERVER_FAILED")
            }
            registerReceiver(serverReceiver, filter)
        }
    }

    /**
     * castContext is fetched again whenever releaseCast has cleared it. With login true, as called
     * from onResume, this only refreshes state. With false, as called from the load callback, it
     * also sends the queue.
     */
    private fun setupCast(login: Boolean) {
        if(castContext == null){
            CastButtonFactory.setUpMediaRouteButton(this, binding.mediaRouteButton)
            castContext = appContainer.app.castManager?.castContext
        }

        if (sessionListener == null) {
            val listener = SessionListener()
            sessionListener = listener
            castContext?.addCastStateListener(listener)
        }

        updateSessionState()
        // The listener hears only changes: the state in force now is shown once here.
        updateDeviceName(castContext?.castState ?: CastState.NO_DEVICES_AVAILABLE)
        if(login) return
        // Launching on the main dispatcher runs loadMediaToCast after the current callback returns
        // rather than inside it.
        CoroutineScope(Dispatchers.Main).launch {
            loadMediaToCast()
        }
    }

    /**
     * A connected device with an empty friendly name and a model name "X" shows "Cast X"; every
     * other state shows the no_cast string.
     */
    private fun updateDeviceName(castState: Int) {
        var name = getString(R.string.no_cast)
        if (castState == CastState.CONNECTED) {
            val device = castDevice
            if (device != null) {
                if (device.friendlyName.isNotEmpty()) {
                    name = device.friendlyName
                } else if (device.modelName.isNotEmpty()) {
                    name = "Cast ${device.modelName}"
                }
            }
        }
        binding.deviceName.text = name
    }

    /**
     * The device and client are filled only while null, so the first session's objects are kept
     * until releaseCast clears them.
     */
    private fun updateSessionState() {
        val sessionId = castContext?.sessionManager?.currentCastSession?.sessionId
        if(sessionId != null && lastCast.getList().isNotEmpty()){
            lastCast.setCastSession(sessionId)
        }

        if(castDevice == null){
            castDevice = castContext?.sessionManager?.currentCastSession?.castDevice
        }
        if(remoteMediaClient == null){
            remoteMediaClient = castContext?.sessionManager?.currentCastSession?.remoteMediaClient
        }

        // With no session yet there is no client: the refresh after a connect registers it.
        if(remoteMediaClient == null) return
        // The callback is registered only once per client.
        if(remoteMediaCallback == null){
            val callback = RemoteMediaCallback()
            remoteMediaCallback = callback
            remoteMediaClient?.registerCallback(callback)
        }

    }

    /**
     * Returns early when the stored position is unchanged, so repeated status updates do not
     * re-scroll. Example: the receiver moves to item 4 while currentPosition is 3, so 4 is stored,
     * highlighted and scrolled to.
     */
    private fun updateMediaPosition() {
        try {
            val media = remoteMediaClient?.currentItem?.media

            if (media != null) {
                val mMedia = media.metadata ?: return
                if (mediaList.isEmpty()) return


                val position = mMedia.getInt("position")
                if(currentPosition == position) return

                currentPosition = position

                if(currentPosition < 0) return

                if (mediaQueueAdapter == null || mediaQueueAdapter!!.itemCount < 1) return

                mediaQueueAdapter?.let { adapter ->
                    adapter.setSelectedPosition(currentPosition)

                    binding.recyclerView.scrollToPosition(currentPosition)
                }

            }
        } catch (_: Exception) {

        }
    }

    /**
     * Unregisters the listener and the callback before clearing every cast reference, so the next
     * setupCast starts from fresh objects.
     */
    private fun releaseCast() {
        if (sessionListener != null) {
            castContext?.removeCastStateListener(sessionListener!!)
        }

        if(remoteMediaCallback != null){
            remoteMediaClient?.unregisterCallback(remoteMediaCallback!!)
        }

        this@PhotosCastViewer.remoteMediaCallback = null
        this@PhotosCastViewer.castContext = null
        this@PhotosCastViewer.sessionListener = null
        castDevice = null
        remoteMediaClient = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the BackPressHandler callback with the dispatcher, tied to this activity's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        binding = PhotosCastViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The container must exist before the saved cast is read from the app's media store.
        appContainer = AppContainer(this, application as App)

        val list = intent?.getIntegerArrayListExtra("list")?.toList()
        resumePlay = intent?.getBooleanExtra("resume_play", false) ?: false
        if(resumePlay){
            // On resume, the saved id list is reloaded and the server is not started from here.
            val savedCast = appContainer.app.mediaStore.loadLastCast()
            if (savedCast != null) {
                MediaLoader(this).load(0, "DESC", null, savedCast.getList(), loadMediaListCallback)
            } else {
                Toast.makeText(this@PhotosCastViewer, "Media is empty", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }else if (list?.isNotEmpty() == true) {
            // The ids and the image media type are kept so loadMediaToCast can save them.
            lastCast.setList(list)
            lastCast.setMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            MediaLoader(this).load(0, "DESC", null, list, loadMediaListCallback)
            (application as App).startLocalServer()
        } else {
            Toast.makeText(this@PhotosCastViewer, "Media is empty", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        binding.backBtn.setOnClickListener {
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister server receiver
        serverReceiver?.let {
            unregisterReceiver(it)
            serverReceiver = null
        }

        releaseCast()
    }

    override fun onPause() {
        super.onPause()
        serverReceiver?.let {
            unregisterReceiver(it)
            serverReceiver = null
        }
        // Cast state is dropped on every pause and rebuilt in onResume.
        releaseCast()
    }

    override fun onResume() {
        super.onResume()
        // This call never sends a queue. Only the server callback, the load callback or an idle
        // status do.
        setupCast(true)
        registerServerReceiver()
        // Syncs the strip with whatever the receiver is playing after returning to the screen.
        updateMediaPosition()
    }

    companion object {
        const val INITIAL_POSITION = 0
    }

    /**
     * Runs once the photos are loaded. It builds the strip and the navigation, then starts cast
     * setup with a queue send.
     */
    private val loadMediaListCallback = object : LoadMediaListCallback() {
        override fun onLoaded(data: List<Any>, cursor: Cursor) {
            this@PhotosCastViewer.mediaList = data

            val mediaQueueAdapter = MediaQueueAdapter(
                context = this@PhotosCastViewer
            ).also { this@PhotosCastViewer.mediaQueueAdapter = it }
            // The loader's list is used directly as the adapter's item list.
            mediaQueueAdapter.setItem(data as MutableList<Media?>)

            binding.recyclerView.layoutManager = LinearLayoutManager(
                    this@PhotosCastViewer,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )

            binding.recyclerView.adapter = mediaQueueAdapter

            binding.btnPrev.setOnClickListener {
                // Requests outside the queue are ignored rather than sent: with 5 photos, prev
                // does nothing at 0 and next does nothing at 4.
                if(currentPosition > 0){
                    remoteMediaClient?.queuePrev(JSONObject())

                }
            }

            binding.btnNext.setOnClickListener {
                if(currentPosition < mediaQueueAdapter.itemCount - 1){
                    remoteMediaClient?.queueNext(JSONObject())

                }
            }

            setupCast(false)
        }

        override fun onFail(error: String?) {}
    }

    private inner class RemoteMediaCallback : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val mediaStatus = remoteMediaClient?.mediaStatus
            if (mediaStatus != null) {
                val playerState = mediaStatus.playerState
                when (playerState) {
                    // An idle player before any queue was sent, for example when a session
                    // connects first, triggers the queue load.
                    MediaStatus.PLAYER_STATE_IDLE -> {
                        if (!autoplay) {
                            loadMediaToCast()
                        }
                    }
                }
            }

        }

        /**
         * Each queue change moves the highlight to the receiver's current item.
         */
        override fun onQueueStatusUpdated() {
            val mediaStatus = remoteMediaClient?.mediaStatus
            if (mediaStatus == null) {
                return
            }

            updateMediaPosition()
        }
    }

    /**
     * Each cast state change refreshes the session objects and the shown device name.
     */
    private inner class SessionListener : CastStateListener {
        override fun onCastStateChanged(state: Int) {
            updateSessionState()
            updateDeviceName(state)
        }
    }
}
