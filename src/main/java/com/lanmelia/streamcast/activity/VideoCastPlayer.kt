/*
 * Casts one video, given as a JSON extra, to a Google Cast receiver and shows a remote-control
 * screen for it. onCreate reads the movie (or the stored last cast when resuming) and restores a
 * saved subtitle and position from the play log. It then either starts the app's local server,
 * with SERVER_STARTED and SERVER_FAILED broadcasts caught by a registered receiver, or goes
 * straight to setupControls. connectCast gets the CastContext and attaches state and media-client
 * listeners; when a session is connected, loadMedia builds the MediaInfo and subtitle tracks,
 * records proxied streams in StreamDB and rewrites their localhost URLs to serverAddress. onPause
 * and onDestroy drop the receiver and every cast reference, and onResume re-attaches them with
 * updateSession true so nothing is reloaded.
 */
package com.lanmelia.streamcast.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateUtils
import android.view.View
import android.widget.Toast

import androidx.core.view.doOnLayout
import listeners.BackPressHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.loader.content.CursorLoader
import androidx.transition.Slide

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaTrack
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.localhost.StreamData
import com.lanmelia.streamcast.model.mediastore.LastCast
import com.lanmelia.streamcast.model.mediastore.Media
import com.lanmelia.streamcast.model.player.CustomData
import com.lanmelia.streamcast.model.player.DefaultTextTrackStyle
import com.lanmelia.streamcast.model.player.Movies

import base.BaseActivity
import receiver.ServerStartReceiver

import database.PlayLogDB
import database.StreamDB

import databinding.VideoCastPlayerBinding

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import container.AppContainer

import util.ScreenMetrics

import java.util.concurrent.TimeUnit

import com.google.android.gms.cast.framework.media.RemoteMediaClient

import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import loader.MediaLoadListener

import com.google.android.gms.common.images.WebImage

import org.json.JSONObject

import permission.StoragePermission

import player.MediaFetchCallback
import player.PlayerCallback
import player.PlayerClickListener
import player.PlayerStateCallback
import player.PosterTarget
import mediaclient.RemoteMediaClientCallback
import player.TrackResultCallback

import loader.MediaLoader

import androidx.transition.TransitionManager

import util.GestureHandler

class VideoCastPlayer : BaseActivity() {

    companion object {
        const val DEFAULT_FLAG = 0

        // 4: the cast state is connected
        @JvmStatic
        val VideoCastPlayer.isCastConnected: Boolean
            get() = castContext?.castState == CastState.CONNECTED

        @JvmStatic
        fun VideoCastPlayer.loadMedia() {
            // On a resume, the receiver is taken to be playing already: only the subtitle label is
            // refreshed from its status, and the flag is cleared so later calls do a real load.
            if (resumePlay) {
                updateSubtitleInfo()
                resumePlay = false
                return
            }

            val deviceName = "Find ${getString(R.string.app_name)} on Google Play Store"

            val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, movies.title)
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, deviceName)
            // The placeholder image is used when the movie has no poster or the poster is not an
            // http URL; packageName goes into the client query parameter.
            val placeholderImgUrl = String.format(
                "https://icons.example/CastIcon.php?client=%s",
                packageName
            )
            val poster = movies.poster
            if (poster == null) {
                val imgUrlDefault = Uri.parse(placeholderImgUrl)
                mediaMetadata.addImage(WebImage(imgUrlDefault, 0, 0))
            } else {
                var imgUrl: String = poster
                // A poster served by the local server is rewritten to serverAddress so the
                // receiver can reach it; while serverAddress is null the localhost URL is kept.
                if (imgUrl.startsWith("http://localhost")) {
                    serverAddress?.let { imgUrl = imgUrl.replace("http://localhost", it) }
                }
                if (imgUrl.startsWith("http")) {
                    val imgUrlEncoded = Uri.parse(imgUrl)
                    mediaMetadata.addImage(WebImage(imgUrlEncoded, 0, 0))
                } else {
                    val imgUrlDefault = Uri.parse(placeholderImgUrl)
                    mediaMetadata.addImage(WebImage(imgUrlDefault, 0, 0))
                }
            }

            // lastCast keeps the first movie it was given, while the subtitle map is replaced on
            // every call; it is saved only after a load is sent.
            if (lastCast.movies == null) lastCast.movies = movies
            lastCast.listSubMedia = subMediaMap

            // sources with headers or a user agent are served through the local server
            if (movies.headers.isNotEmpty() || !movies.userAgent.isNullOrEmpty()) {
                if (movies.socketUrl.isNullOrEmpty()) {
                    val ck = streamDB.findByPath(movies.url)
                    if (ck != null) {
                        movies.socketUrl = ck.socketUrl
                    } else {
                        val streamData = StreamData()
                        val uid = (100000..1000000).random()
                        streamData.uid = uid
                        streamData.path = movies.url
                        if (movies.headers.isNotEmpty()) {
                            streamData.headers = initHelper.gson.toJson(movies.headers)
                        }
                        if (!movies.userAgent.isNullOrEmpty()) {
                            streamData.userAgent = movies.userAgent!!
                        }
                        streamData.size = movies.size
                        streamData.type = when (movies.mimeType) {
                            "application/dash+xml" -> 2
                            "application/x-mpegURL" -> 3
                            else -> 1
                        }
                        val type = when (movies.mimeType) {
                            "application/dash+xml" -> "mpd"
                            "application/x-mpegURL" -> "m3u8"
                            else -> "mp4"
                        }
                        streamData.socketUrl = "http://localhost/$uid.$type"
                        streamDB.insert(streamData)
                        movies.socketUrl = streamData.socketUrl
                    }
                }
            }

            // Each remote subtitle gets its own StreamDB row of type 4 with a .vtt socketUrl,
            // written back into the list by index so getMediaTrack can build its track later.
            if (movies.listSubtitleURL.isNotEmpty()) {
                movies.listSubtitleURL.forEachIndexed { index, url ->
                    if (url.socketUrl.isNullOrEmpty()) {
                        val cache = streamDB.findByPath(url.url)
                        if (cache != null) {
                            movies.listSubtitleURL[index].socketUrl = cache.socketUrl
                        } else {
                            val streamData = StreamData()
                            val uid = (100000..1000000).random()
                            streamData.uid = uid
                            streamData.path = url.url
                            streamData.size = url.size
                            streamData.type = 4 // subtitle
                            streamData.socketUrl = "http://localhost/$uid.vtt"
                            streamDB.insert(streamData)
                            movies.listSubtitleURL[index].socketUrl = streamData.socketUrl
                        }
                    }
                }
            }

            val movieUrl = (movies.socketUrl?.takeIf { it.isNotEmpty() }?.replace("http://localhost", serverAddress!!) ?: movies.url)

            // skip reloading when the same media is already on the receiver
            val currentMedia = remoteClient?.currentItem?.media

            // Null means the receiver already has this content and no cached http subtitle is
            // pending, so no load is sent below; a null contentId becomes "", which never equals a
            // real URL.
            val mediaInfo = if (currentMedia != null && movieUrl == (currentMedia.contentId ?: "") && subtitlePath == null) {
                null
            } else {
                val builder = MediaInfo.Builder(movieUrl)
                builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                builder.setContentType(movies.mimeType)
                builder.setMetadata(mediaMetadata)

                val listTrack: MutableList<MediaTrack> = mutableListOf()

                // Local subtitles become text tracks whose id is the Media uid and whose content
                // is served as serverAddress/uid.vtt; updateSubtitleInfo later parses that uid
                // back out of the file name.
                val listSubtitle = subMediaMap.entries
                for (subtitle in listSubtitle) {
                    val track = subtitle.value as Media
                    listTrack.add(MediaTrack.Builder(track.uid.toLong(), MediaTrack.TYPE_TEXT)
                        .setContentId(serverAddress + "/" + track.uid + ".vtt")
                        .setName(track.displayName).setSubtype(MediaTrack.SUBTYPE_SUBTITLES).build()
                    )
                }

                // Remote subtitles take their list index (0, 1, 2 and so on) as the track id.
                val listExternalTrack = mutableListOf<MediaTrack>()
                with(movies) {
                    if (listSubtitleURL.isNotEmpty()) {
                        listSubtitleURL.forEachIndexed { index, track ->
                            listExternalTrack.add(track.getMediaTrack(index.toLong(), serverAddress!!))
                        }
                    }
                }
                if (listExternalTrack.isNotEmpty()) listTrack.addAll(listExternalTrack)

                if (listTrack.isNotEmpty()) builder.setMediaTracks(listTrack)

                // With a license URL, the CustomData is serialized with Gson and passed to the
                // receiver as JSON; connectCast has already switched to the receiver app id for
                // that case.
                val licenseUrl = movies.lisenceUrl
                if (licenseUrl != null) {
                    val customData = CustomData()
                    customData.exoPlayerConfig.licenseUrl = licenseUrl
                    builder.setCustomData(JSONObject(initHelper.gson.toJson(customData)))
                }
                // The builder is returned unbuilt; build() is called when the load request is
                // made.
                builder
            }

            // Copied into a local val so the null check holds for the calls below.
            val rm = remoteClient
            if (mediaInfo != null && rm != null) {

                // autoplay from the last saved position at normal speed
                val mediaLoadOptions = MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo.build())
                    .setAutoplay(true)
                    .setCurrentTime(lastPosition)
                    .setPlaybackRate(1.0)
                    .build()

                // connectCast launches this function on Dispatchers.Main, which satisfies the
                // main-thread check of load.
                rm.load(mediaLoadOptions)
                // The text track style is set after the load request; castStarted and the saved
                // lastCast mark that a load was actually sent.
                rm.setTextTrackStyle(DefaultTextTrackStyle().default)
                castStarted = true
                (initHelper.app as App).mediaStore.saveLastCast(lastCast)
            }
        }

        @JvmStatic
        fun VideoCastPlayer.saveLastPosition() {
            // Only movies with a uid are logged; a position of 0, which is also the value when
            // there is no client, is not saved, so it never overwrites an earlier saved position.
            movies.uid?.let {
                val position = remoteClient?.approximateStreamPosition ?: 0L

                if (position != 0L) {
                    lastPosition = position
                    playDB.updateLastPosition(position, it)
                }
            }
        }
    }

    lateinit var screen: ScreenMetrics
    lateinit var binding: VideoCastPlayerBinding
    lateinit var storagePermission: StoragePermission
    lateinit var movies: Movies
    lateinit var initHelper: AppContainer
    var castContext: CastContext? = null
    /**
     * Milliseconds from which loadMedia starts playback, restored from the play log in onCreate.
     */
    var lastPosition: Long = 0
    lateinit var playDB: PlayLogDB
    var serverReceiver: ServerStartReceiver? = null
    var sessionCallback: PlayerStateCallback? = null
    var remoteClient: RemoteMediaClient? = null
    var castDevice: CastDevice? = null
    var remoteListener: RemoteMediaClientCallback? = null
    var castStarted = false
    var resumePlay = false
    var serverAddress: String? = null
    lateinit var scanMedia: MediaLoader

    var pendingSteps: Int = 0

    /**
     * Target in milliseconds picked by the seek gesture; 0 means no seek is pending, and
     * setControlsVisible sends the seek and resets it when the overlay hides.
     */
    var seekPosition: Long = 0L

    /**
     * Guard that makes a nested call to updateSubtitleInfo return at once while another run is in
     * progress.
     */
    var updatingInfo: Boolean = false

    /**
     * Set only for a cached http subtitle; while non-null, loadMedia rebuilds and reloads the
     * media even when the receiver has the same content.
     */
    var subtitlePath: String? = null

    /**
     * Keyed subtitle Media; each value becomes a text track in loadMedia and is stored in
     * lastCast.
     */
    var subMediaMap: MutableMap<Int, Media> = mutableMapOf()

    /**
     * Divisor that turns route volume into a 0 to 100 percentage.
     */
    var maxVolume: Int = 20

    var lastCast: LastCast = LastCast()

    val backCallback = BackPressHandler(this, 6)

    lateinit var streamDB: StreamDB

    /**
     * Listeners are removed before the references are nulled so no callback reaches this paused
     * activity; nulling castContext makes the next connectCast fetch it and set up the route
     * button again.
     */
    fun releaseCast() {
        sessionCallback?.let { castContext?.removeCastStateListener(it) }
        remoteListener?.let { remoteClient?.unregisterCallback(it) }
        remoteListener = null
        castContext = null
        sessionCallback = null
        castDevice = null
        remoteClient = null
    }

    /**
     * Slides the menu out over 300 ms; beginDelayedTransition has to run before the visibility
     * change so it is animated.
     */
    fun hideMenuOption() {
        val transition = Slide()
        transition.duration = 300L
        transition.addTarget(binding.layoutMenuOption)
        TransitionManager.beginDelayedTransition(binding.root, transition)
        binding.layoutMenuOption.visibility = View.GONE
    }

    /**
     * mediaStatus 0 is the seek gesture and 2 is volume; showing fills the overlay, and hiding
     * commits any pending seek before fading out.
     */
    fun setControlsVisible(
        mediaStatus: Int,
        isVisible: Boolean
    ) {
        if (isVisible) {
            when (mediaStatus) {
                0 -> {
                    remoteClient?.takeIf { it.isPlaying || it.isPaused }?.let {
                        // Progress is counted in seconds: a 5,400,000 ms stream gives max 5400.
                        binding.gestureProgress.max = (it.streamDuration / 1000).toInt()
                        updateGestureOverlay((it.approximateStreamPosition / 1000).toInt(), 0)
                    }
                }
                2 -> {
                    // current volume of the selected route
                    binding.gestureProgress.max = 100
                    val castManager = (initHelper.app as App).castManager!!
                    val volume = if (castManager.mediaRouter != null) {
                        castManager.mediaRouter!!.selectedRoute.volume
                    } else 0
                    // Integer math with maxVolume 20: route volume 7 gives 7*100/20 = 35 percent;
                    // with no MediaRouter it shows 0, which is drawn as muted.
                    updateGestureOverlay(volume * 100 / maxVolume, 2)
                }
            }
            with(binding.layoutGestureView) {
                visibility = View.VISIBLE
                alpha = 1.0f
            }
        } else {
            // Releasing a seek gesture sends one seek to the chosen position, clears it and
            // resumes playback.
            if (mediaStatus == 0 && seekPosition > 0) {
                remoteClient?.let {
                    val mediaSeekOptions = MediaSeekOptions.Builder().setPosition(seekPosition).build()
                    it.seek(mediaSeekOptions)
                    seekPosition = 0
                    it.play()
                }
            }
            // Visibility becomes GONE only when the 300 ms fade ends, so the fade can be seen.
            with(binding.layoutGestureView.animate()) {
                alpha(0f)
                duration = 300L
                setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        binding.layoutGestureView.visibility = View.GONE
                    }
                })
                start()
            }
        }
    }

    /**
     * The null check stops double registration; onPause unregisters and clears the field so
     * onResume can register again.
     */
    fun registerServerReceiver() {
        if (serverReceiver == null) {
            val receiver = ServerStartReceiver(PlayerCallback(this, 2))
            serverReceiver = receiver

            val intentFilter = IntentFilter()
            intentFilter.addAction("SERVER_FAILED")
            intentFilter.addAction("SERVER_STARTED")
            registerReceiver(receiver, intentFilter)
        }
    }

    /**
     * updateSession false is the first setup from setupControls: it may switch the receiver app
     * for DRM and loads media. true, from onResume, only re-attaches listeners and refreshes the
     * device label.
     */
    fun connectCast(updateSession: Boolean) {
        if (castContext == null) {
            // Runs whenever castContext is null, so after each releaseCast the route button is set
            // up again.
            CastButtonFactory.setUpMediaRouteButton(this, binding.mediaRouteButton)
            val castManager = (initHelper.app as App).castManager
            castContext = castManager?.castContext
        }

        // DRM content needs the receiver app that supports licenses
        if (!updateSession) {
            if (movies.lisenceUrl != null) {
                castContext?.setReceiverApplicationId((initHelper.app as App).config.castExoAppId)
            }
        }

        if (sessionCallback == null) {
            val callback = PlayerStateCallback(this)
            sessionCallback = callback
            castContext?.addCastStateListener(callback)
        }

        initCastSession()
        // The listener hears only changes: the state in force now is shown once here.
        updateDeviceName(castContext?.castState ?: CastState.NO_DEVICES_AVAILABLE)

        if (!updateSession) {
            // The connection is checked once when the coroutine runs; if no session is connected
            // then, nothing is loaded here.
            CoroutineScope(Dispatchers.Main).launch {
                if (isCastConnected) loadMedia()
            }
        }
    }

    /**
     * When connected, shows the friendly name, or "Cast " plus the model name, or the no_cast text
     * if both are empty; any other state always shows no_cast.
     */
    fun updateDeviceName(state: Int) {
        var deviceName = getString(R.string.no_cast)
        // 4: the cast state is connected
        if (state == CastState.CONNECTED) {
            castDevice?.let { device ->
                if (device.friendlyName.isNotEmpty()) {
                    deviceName = device.friendlyName
                } else if (device.modelName.isNotEmpty()) {
                    deviceName = "Cast ${device.modelName}"
                }
            }
        }
        binding.castDevices.text = deviceName
    }

    /**
     * onPause has usually unregistered the receiver already; the null check avoids unregistering
     * it twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        serverReceiver?.let {
            unregisterReceiver(it)
            serverReceiver = null
        }
        releaseCast()
    }

    /**
     * With storage permission it shows the content list and fetches media through the loader;
     * without it, it shows the permission layout and wires its request button.
     */
    fun refreshStorageState() {
        if (storagePermission.hasPermission()) {
            binding.layoutContent.visibility = View.VISIBLE
            binding.layoutPermission.visibility = View.GONE
            scanMedia.fetchMedia(1, "ASC", null, MediaFetchCallback(this, 1))
        } else {
            binding.layoutContent.visibility = View.GONE
            binding.layoutPermission.visibility = View.VISIBLE
            binding.btnReqPermission.setOnClickListener(PlayerClickListener(this, 0))
        }
    }

    /**
     * Slides the menu in and refreshes the storage state every time it opens, so a permission
     * granted elsewhere is picked up.
     */
    fun showMenuOption() {
        val transition = Slide()
        transition.duration = 300L
        transition.addTarget(binding.layoutMenuOption)
        TransitionManager.beginDelayedTransition(binding.root, transition)
        binding.layoutMenuOption.visibility = View.VISIBLE
        refreshStorageState()
    }

    /**
     * Does nothing when there is no client; any exception from the request is swallowed.
     */
    fun setActiveTracks(track: LongArray) {
        try {
            remoteClient?.setActiveMediaTracks(track)?.setResultCallback(TrackResultCallback(this, 2))
        } catch (e: Exception) {
        }
    }

    /**
     * connectCast(false) runs first so the cast state and listeners are set before the
     * UIMediaController views are bound.
     */
    fun setupControls() {
        connectCast(false)

        val uiMediaController = UIMediaController(this)
        val subEmbed = binding.iconSubEmbed
        uiMediaController.bindViewToClosedCaption(subEmbed)

        uiMediaController.bindViewToLoadingIndicator(binding.loading)
        uiMediaController.bindProgressBar(binding.progress)
        uiMediaController.bindTextViewToStreamDuration(binding.duration)
        uiMediaController.bindTextViewToStreamPosition(binding.position, true)
        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.currentPlaying, MediaMetadata.KEY_TITLE)
        val gestureCallback = PlayerCallback(this, 0)
        GestureHandler(this, screen, binding.layoutGesture, gestureCallback)

        // Update placeholder Poster
        try {
            var posterUrl = ""
            // When the movie URL is not http, that URL itself is loaded as the placeholder bitmap;
            // otherwise the poster is used if present, and with neither nothing is loaded.
            if (!movies.url.startsWith("http")) {
                posterUrl = movies.url
            } else if (!movies.poster.isNullOrEmpty()) {
                posterUrl = movies.poster!!
            }

            if (posterUrl.isNotEmpty()) {
                val posterRequest = Glide.with(this)
                    .asBitmap()
                    .load(posterUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)

                posterRequest.into(PosterTarget(this, 0))
            }
        } catch (_: Exception) {

        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 212 is the request code whose result is handed to StoragePermission; a grant refreshes
        // the menu content.
        if (requestCode == 212 && storagePermission.checkResult(requestCode, grantResults)) {
            refreshStorageState()
        }
    }

    /**
     * Cast references are dropped while paused; onResume calls connectCast(true) to attach them
     * again without reloading media.
     */
    override fun onPause() {
        super.onPause()
        serverReceiver?.let {
            unregisterReceiver(it)
            serverReceiver = null
        }
        releaseCast()
    }

    override fun onResume() {
        super.onResume()
        registerServerReceiver()
        connectCast(true)
    }

    /**
     * Each reference is filled only while null, so existing ones stay until releaseCast clears
     * them; the session id is copied into lastCast whenever a session exists.
     */
    fun initCastSession() {
        val castInfo = castContext?.sessionManager?.currentCastSession?.sessionId

        castInfo?.let {
            lastCast.castSession = it
        }

        if (castDevice == null)
            castDevice = castContext?.sessionManager?.currentCastSession?.castDevice

        if (remoteClient == null) {
            remoteClient = castContext?.sessionManager?.currentCastSession?.remoteMediaClient
        }

        // With no session yet there is no client: the refresh after a connect registers it.
        if (remoteClient == null) return
        if (remoteListener == null) {
            val listener = RemoteMediaClientCallback(this, 4)
            remoteListener = listener
            remoteClient?.registerCallback(listener)
        }
    }

    /**
     * gesture 2 shows volume, with status as a percentage where 0 or less shows the mute icon;
     * gesture 0 shows seek feedback and only while the client is playing or paused.
     */
    fun updateGestureOverlay(status: Int, gesture: Int) {
        when (gesture) {
            2 -> {
                if (status > 0) {
                    binding.gestureIcon.setImageResource(R.drawable.ic_baseline_volume_up_24)
                    binding.gesturePercen.text = getString(R.string.volume_percen, status)
                    binding.gestureProgress.progress = status
                } else {
                    binding.gestureIcon.setImageResource(R.drawable.ic_baseline_volume_off_24)
                    binding.gesturePercen.text = getString(R.string.volume_off)
                    binding.gestureProgress.progress = 0
                }
            }
            0 -> {
                remoteClient?.takeIf { it.isPlaying || it.isPaused }?.let {
                    val maxDuration = it.streamDuration

                    // The icon direction comes from comparing the pending target with the live
                    // position; times are formatted from seconds, so 125000 ms becomes 125 s and
                    // shows as 02:05.
                    if (seekPosition > 0) {
                        if (seekPosition > it.approximateStreamPosition) {
                            binding.gestureIcon.setImageResource(R.drawable.ic_baseline_fast_forward_24)
                            binding.gesturePercen.text = getString(R.string.fast_forward,
                            if (seekPosition > 0) {
                                val schSeconds = TimeUnit.MILLISECONDS.toSeconds(seekPosition)
                                try {
                                    DateUtils.formatElapsedTime(schSeconds)
                                } catch (_: Exception) {
                                    "0"
                                }
                            } else "0", if (maxDuration > 0) {
                                    val duration = TimeUnit.MILLISECONDS.toSeconds(maxDuration)
                                    try {
                                        DateUtils.formatElapsedTime(duration)
                                    } catch (_: Exception) {
                                        "0"
                                    }
                                } else "0")
                        } else {
                            binding.gestureIcon.setImageResource(R.drawable.ic_baseline_fast_rewind_24)
                            binding.gesturePercen.text = getString(R.string.fast_rewind,
                                if (seekPosition > 0) {
                                    val schSeconds = TimeUnit.MILLISECONDS.toSeconds(seekPosition)
                                    try {
                                        DateUtils.formatElapsedTime(schSeconds)
                                    } catch (_: Exception) {
                                        "0"
                                    }
                                } else "0", if (maxDuration > 0) {
                                    val duration = TimeUnit.MILLISECONDS.toSeconds(maxDuration)
                                    try {
                                        DateUtils.formatElapsedTime(duration)
                                    } catch (_: Exception) {
                                        "0"
                                    }
                                } else "0")
                        }
                        binding.gestureProgress.progress = status
                    } else {
                        binding.gestureIcon.setImageResource(R.drawable.ic_baseline_fast_forward_24)
                        binding.gesturePercen.text = getString(R.string.fast_forward,
                            if (it.approximateStreamPosition > 0) {
                                val schSeconds = TimeUnit.MILLISECONDS.toSeconds(it.approximateStreamPosition)
                                try {
                                    DateUtils.formatElapsedTime(schSeconds)
                                } catch (_: Exception) {
                                    "0"
                                }
                            } else "0", if (maxDuration > 0) {
                                val duration = TimeUnit.MILLISECONDS.toSeconds(maxDuration)
                                try {
                                    DateUtils.formatElapsedTime(duration)
                                } catch (_: Exception) {
                                    "0"
                                }
                            } else "0")
                        binding.gestureProgress.progress = status
                    }
                }
            }
        }
    }

    /**
     * Derives the shown subtitle label from the receiver's active text tracks and stores the
     * subtitle path and label in the play log for this movie.
     */
    fun updateSubtitleInfo() {
        if (updatingInfo)
            return
        updatingInfo = true
        var path = ""
        var label = ""
        remoteClient?.let {
            remoteClient?.let { it2 ->
                it2.mediaStatus?.mediaInfo?.mediaTracks?.let { tracks ->
                    it2.mediaStatus?.activeTrackIds?.let { id ->
                        for (trackId in id) {
                            val tr = tracks.find { t -> t.id == trackId }
                            tr?.let {
                                if (it.type == MediaTrack.TYPE_TEXT) {
                                    it.contentId?.let { url ->
                                        val uid = Uri.parse(url).lastPathSegment

                                        uid?.let { u ->
                                            // the file name of a served subtitle is its stream uid
                                            val mid = Integer.parseInt(u.split(".")[0])

                                            val stream = streamDB.findByUid(mid)

                                            stream?.let {
                                                path = it.path!!
                                            } ?: run {
                                                val STORE_IMAGES = arrayOf(
                                                    MediaStore.Files.FileColumns._ID,
                                                    MediaStore.Files.FileColumns.DATA,
                                                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                                                    MediaStore.MediaColumns.MIME_TYPE,
                                                    MediaStore.MediaColumns.SIZE
                                                )

                                                val selectionClause = MediaStore.Files.FileColumns._ID + " =? "

                                                val selectionArgs: Array<String> = arrayOf(mid.toString())

                                                // The MediaStore lookup is asynchronous: path and
                                                // label are filled in later by the callback, not by
                                                // the time the checks below run.
                                                with(scanMedia) {
                                                    val callback = { data: Media? ->
                                                        if (data != null) {
                                                            path = data.path ?: ""
                                                            label = data.displayName ?: ""
                                                            // the loader answers after the check at the end, so the subtitle is stored here
                                                            movies.uid?.takeIf { it.isNotEmpty() && path.isNotEmpty() && label.isNotEmpty() }?.let { uid ->
                                                                playDB.updateSubtitle(uid, path, label)
                                                            }
                                                        }
                                                    }

                                                    val loader = CursorLoader(context, MediaStore.Files.getContentUri("external"),
                                                        STORE_IMAGES, selectionClause, selectionArgs, null)
                                                    loader.registerListener(0, MediaLoadListener(0, callback))
                                                    loader.startLoading()
                                                }

                                            }
                                        }
                                    }

                                    with(it) {
                                        // The track's language is preferred, then its name, and otherwise the
                                        // MediaStore display name is kept.
                                        label = this.language ?: this.name ?: label
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // visibility textsize subtitle
        if (label.isNotEmpty()) {
            binding.currentSubtitle.text = label
            binding.currentSubtitle.visibility = View.VISIBLE
        } else {
            binding.currentSubtitle.text = ""
            binding.currentSubtitle.visibility = View.GONE
        }

        // Saved only when both path and label are known from this run.
        if (path.isNotEmpty() && label.isNotEmpty()) {
            movies.uid?.takeIf { it.isNotEmpty() }?.let {
                playDB.updateSubtitle(it, path, label)
            }
        }

        updatingInfo = false
    }

    /**
     * Reads the movie, sets up the screen and either starts the local server or sets up the
     * controls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PlayerStateCallback(this))
        onBackPressedDispatcher.addCallback(this, backCallback)

        binding = VideoCastPlayerBinding.inflate(layoutInflater)

        setContentView(binding.root)

        val app = application as App
        initHelper = AppContainer(this, app)

        var _movies: Movies? = null

        // resume_play is read only when a movie extra is present.
        intent?.let {
            val json = it.getStringExtra("movies")
            if (json != null) {
                _movies = initHelper.gson.fromJson(json, Movies::class.java)

                resumePlay = intent.getBooleanExtra("resume_play", false)
            }
        }
        // On a resume, a stored last cast replaces the movie and subtitle map when it holds them,
        // and becomes lastCast.
        if (resumePlay) {
            val _movie = (initHelper.app as App).mediaStore.loadLastCast()
            if (_movie != null) {
                lastCast = _movie
                if (_movie.movies != null) _movies = _movie.movies
                if (_movie.listSubMedia.isNotEmpty()) subMediaMap = _movie.listSubMedia
            }

        }

        // Without a movie the activity shows an error and finishes before any database, receiver
        // or ad setup.
        _movies?.let {
            movies = it
        } ?: kotlin.run {
            val errorMessage = getString(R.string.movie_player_error, "movies data null")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val adsManager = (initHelper.app as App).adManager
        adsManager.loadBanner(this, binding.adView)
        (initHelper.app as App).adManager.loadInterstitial(this, null)

        screen = ScreenMetrics()
        // Measured after layout so the gesture handler gets real view sizes.
        binding.root.doOnLayout {
            screen.measure(this)
        }

        storagePermission = StoragePermission(this)
        playDB = PlayLogDB(this)
        streamDB = StreamDB(this)
        scanMedia = MediaLoader(this)

        registerServerReceiver()

        binding.backIcon.setOnClickListener(PlayerClickListener(this, 1))

        binding.iconSubLocal.setOnClickListener(PlayerClickListener(this, 2))

        binding.iconCloseCardMenu.setOnClickListener(PlayerClickListener(this, 3))

        // load cached subtitle and start last position
        var hasCachedSubtitle = false
        // A cached local subtitle path is resolved through an asynchronous MediaStore query on
        // _data; an http subtitle is kept in subtitlePath, which makes loadMedia reload. The saved
        // position is restored in both cases.
        movies.uid?.let { uid ->
            val subtileDB = playDB.findByUid(uid)

            if (subtileDB != null) {
                with(subtileDB) {
                    if (subtitle.isNotEmpty()) {
                        if (!subtitle.startsWith("http://")) {
                            val contentUri = MediaStore.Files.getContentUri("external")
                            val projection = arrayOf("_id", "_data", "_display_name", "mime_type", "_size")
                            val selectionArgs = arrayOf(subtitle)
                            val loader = CursorLoader(scanMedia.context, contentUri, projection,
                                "_data =? ", selectionArgs, null)
                            loader.registerListener(1, MediaLoadListener(1, MediaFetchCallback(this@VideoCastPlayer, 0)))
                            loader.startLoading()
                        } else {
                            this@VideoCastPlayer.subtitlePath = subtitle
                        }
                        hasCachedSubtitle = true
                    }
                    this@VideoCastPlayer.lastPosition = this.lastPosition
                }
            }
        }

        // True when a subtitle was cached, the source already has a localhost socketUrl, or
        // headers or a user agent require proxying. Example: a movie with only a user agent starts
        // the server.
        val hasCacheSource =
            hasCachedSubtitle
                    || (movies.socketUrl?.startsWith("http://localhost") == true)
                    || !movies.userAgent.isNullOrEmpty()
                    || movies.headers.isNotEmpty()

        val hasCacheSub = movies.listSubtitleURL.isNotEmpty()

        // the local server has to run before the controls are set up
        if (hasCacheSub || hasCacheSource)
            (initHelper.app as App).startLocalServer()
        else
            setupControls()
    }

}
