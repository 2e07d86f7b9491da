/*
 * Plays one video described by a JSON "movies" intent extra with ExoPlayer, and adds request
 * headers, a user agent, DRM, subtitles and a resume position from a play-log record. onCreate
 * parses the extra, builds the HTTP data-source chain and the player, restores volume, brightness
 * and the last subtitle, then either calls preparePlayback or waits for the settings to finish
 * loading. preparePlayback turns the queued pendingSubtitles and the movie data into one
 * MediaItem.Builder; a null mediaItem means it must be rebuilt. Track choices from the menus go
 * through onTrackSelected, which updates the track-selector parameters, the play log and the
 * media-info list. onResume and onPause undo each other: the battery receiver, the settings
 * collector job and playWhenReady. onDestroy restores the volume the device had at start.
 */
package com.lanmelia.streamcast.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.webkit.WebSettings
import android.widget.Toast

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnLayout
import androidx.core.view.doOnNextLayout
import listeners.BackPressHandler

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult as ResultContract

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride

import callbacks.LoadStateObserver
import callbacks.MenuLayoutListener
import callbacks.PlaybackListener
import callbacks.PlayerClickListener
import callbacks.PlayerControllerListener
import callbacks.PlayerEventHandler
import callbacks.PlayerMenuListener
import callbacks.PlayerStateCollector
import callbacks.VideoPlayerListener

import com.google.android.exoplayer2.ui.SubtitleView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.config.KeyValue
import com.lanmelia.streamcast.model.player.DefaultTextTrackStyle
import com.lanmelia.streamcast.model.player.ListTrackFormat
import com.lanmelia.streamcast.model.player.Movies
import com.lanmelia.streamcast.model.player.SubtitleURL

import receiver.PlayerReceiver
import base.BaseActivity

import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import databinding.VideoPlayerBinding

import database.PlayLogDB

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DefaultDataSource

import fragment.MenuFragment
import fragment.StorageFragment
import fragment.TrackFragment

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider

import ids.IdGenerator

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.launch

import permission.StoragePermission

import kotlinx.coroutines.Job

import container.AppContainer

import storage.StorageUtils

import androidx.transition.Slide

import androidx.transition.TransitionManager

import util.AudioUtils
import util.GestureHandler
import com.lanmelia.streamcast.utility.SystemUiHelper

import viewmodel.PlayerViewModel

import progress.ProgressHelper

/**
 * Holds the player, its track selector and the state shared by the lifecycle methods, the track
 * menus and the gesture overlay. The lateinit fields are set in onCreate, which can return before
 * the player and audio helper exist, so onDestroy checks both with isInitialized.
 */
class VideoPlayer : BaseActivity() {
    lateinit var binding: VideoPlayerBinding
    lateinit var movies: Movies
    lateinit var player: ExoPlayer

    /**
     * Null means preparePlayback must build the item again. Non-null means the item is already
     * built, and preparePlayback only resumes playback.
     */
    var mediaItem: MediaItem.Builder? = null
    /**
     * The last text-track override picked in onTrackSelected. It is applied again when the video
     * track changes, so picking a resolution keeps the chosen subtitle.
     */
    var subtitleTrack: TrackSelectionOverride? = null

    /**
     * Read from the "volume" setting in onCreate, with the current stream volume as the fallback.
     */
    var savedVolume = 0
    /**
     * Written to the "brightness" setting when a brightness gesture ends, but only if it is zero
     * or more.
     */
    var savedBrightness = 0f
    /**
     * Height of layoutDurationBottom after layout, and zero until then. The gesture area sits 100
     * px above it and raised subtitles sit 25 px above it.
     */
    var durationBarHeight = 0
    lateinit var playDatabase: PlayLogDB
    lateinit var uiController: SystemUiHelper
    var pendingTime: Long = 0
    /**
     * Id given to a subtitle restored from an http play-log entry: the stored titleSub followed by
     * "Play".
     */
    var playSubtitleTitle: String? = null

    /**
     * Subtitles queued before the media item is built. preparePlayback copies them into the
     * builder and then clears the queue.
     */
    val pendingSubtitles = ArrayList<MediaItem.SubtitleConfiguration>()
    /**
     * onTrackSelected reads these lists with one shared index: listVideo with listVideoFormat, and
     * listText with listTextFormat and listTextTitle.
     */
    val trackFormats = ListTrackFormat()

    lateinit var trackSelector: DefaultTrackSelector

    /**
     * Format of the chosen video track. buildMediaInfo reports its width, height, MIME type,
     * codecs and frame rate.
     */
    var videoFormat: Format? = null
    /**
     * Format of the chosen text track. Along with subtitleTrack, it decides which subtitle icon is
     * shown.
     */
    var subtitleFormat: Format? = null

    lateinit var audioUtils: AudioUtils

    /**
     * There is at most one collector: observeInitState launches only while this is null, and
     * onPause and onDestroy cancel it and null it.
     */
    var collectJob: Job? = null
    /**
     * Stream volume taken before the saved volume is applied. onDestroy sets it back.
     */
    var initialVolume = 0
    /**
     * Seek target in milliseconds while a seek gesture runs; zero means no pending seek. It is
     * applied and reset when the seek overlay hides.
     */
    var seekPosition: Long = 0L
    /**
     * Maximum STREAM_MUSIC volume, used to turn a volume into a percent. With a maximum of 15 and
     * a current volume of 6, the percent is 6 * 100 / 15 = 40.
     */
    var defaultValue = 0
    /**
     * Position in milliseconds passed to setMediaItem. It comes from the play log or from the
     * player when a local subtitle forces a rebuild.
     */
    var startPosition: Long = 0
    lateinit var screen: util.ScreenMetrics
    lateinit var storageUtils: StorageUtils
    lateinit var trackNameProvider: DefaultTrackNameProvider
    lateinit var loadingHelper: ProgressHelper
    lateinit var audioManager: AudioManager
    /**
     * When true, updateLockState turns off the gesture layer and the player controller.
     */
    var controlsLocked = false
    var pendingFlag = false
    var pendingIndex = 0
    var pendingCount = 0
    val playerViewModel: PlayerViewModel by viewModels()
    lateinit var decorView: View
    val backCallback = BackPressHandler(this, 7)
    val mediaInfoList = ArrayList<KeyValue>()
    var batteryReceiver: PlayerReceiver? = null

    /**
     * Starts true, so subtitles count as off until a text track is picked or toggled on.
     */
    var subtitleDisabled = true
    /**
     * -1 is the starting value. While it is still -1, the brightness overlay opens with the
     * auto-brightness label.
     */
    var gestureLevel = -1f
    /**
     * Id of the last local subtitle added by loadLocalSubtitle.
     */
    var localSubId: String? = null
    lateinit var initializer: AppContainer
    lateinit var storagePermission: StoragePermission

    companion object {
        /**
         * Fallback used when the movie gives no user agent and WebSettings throws or returns null.
         */
        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 12; Pixel 4 XL) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Mobile Safari/537.36"
    }

    /**
     * Queues a SubRip subtitle from a local file and forces the media item to be rebuilt with it.
     * Each failure path shows a toast, calls player.playWhenReady = true and returns without touching the
     * current item.
     */
    fun loadLocalSubtitle(file: File, name: String, lastPosition: Long) {
        val fileUri: Uri? = Uri.fromFile(file)
        if (fileUri == null) {
            Toast.makeText(this@VideoPlayer, "Local subtitle Uri null", Toast.LENGTH_LONG).show()
            player.playWhenReady = true
            return
        }
        // Opening the data source checks that the file can be read. Only FileDataSourceException
        // is caught here; any other exception reaches the caller.
        val dataSource: FileDataSource? = try {
            val fileDataSource = FileDataSource()
            fileDataSource.open(DataSpec(fileUri))
            fileDataSource
        } catch (e: FileDataSource.FileDataSourceException) {
            e.printStackTrace()
            null
        }
        if (dataSource == null) {
            Toast.makeText(this@VideoPlayer, "Local subtitle fileDataSource null", Toast.LENGTH_LONG).show()
            player.playWhenReady = true
            return
        }
        // The URI reported by the opened data source is the one put into the subtitle
        // configuration.
        val uri = dataSource.uri
        if (uri == null) {
            Toast.makeText(this@VideoPlayer, "Local subtitle fileUri null", Toast.LENGTH_LONG).show()
            player.playWhenReady = true
            return
        }
        //create sub id
        val subtitleId = "localsub${IdGenerator.next()}"
        // The id is kept in localSubId and also set on the configuration below.
        localSubId = subtitleId

        val subtitle = MediaItem.SubtitleConfiguration.Builder(uri)
        subtitle.setMimeType("application/x-subrip")
        subtitle.setLanguage(name)
        subtitle.setId(subtitleId)

        // The configuration stays queued until preparePlayback puts it into a new builder.
        pendingSubtitles.add(subtitle.build())

        // rebuild the media item so the new subtitle is included
        mediaItem = null
        // A positive lastPosition (from the play log) wins. For example, 0 falls back to
        // player.currentPosition.
        startPosition =
            if (lastPosition > 0) lastPosition else player.currentPosition

        // mediaItem was just cleared, so this builds a new item with every queued subtitle. The
        // entries from movies.listSubtitleURL are added again, because every build adds them. The
        // player is then prepared at startPosition.
        preparePlayback()
    }

    /**
     * The position is saved before stop and release, while currentPosition still shows where
     * playback was. Any exception is swallowed, so this call never throws.
     */
    fun releasePlayer() {
        try {
            player.playWhenReady = false
            savePlaybackPosition(false)
            // stop playback and clear the current cues
            player.stop()
            player.release()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Replaces whatever fragment is in fragmentFrameLayout. commitAllowingStateLoss does not throw
     * if it runs after the activity state has been saved.
     */
    fun showMenuFragment() {
        val menuFragment = MenuFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentFrameLayout, menuFragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * trackType is set on the fragment before the transaction commits, so it is in place when the
     * fragment is attached.
     */
    fun showTrackFragment(trackType: Int) {
        val trackFragment = TrackFragment()
        trackFragment.trackType = trackType
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentFrameLayout, trackFragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * beginDelayedTransition must run before the visibility change, so that the change to GONE
     * slides out over 300 ms instead of happening at once.
     */
    fun hideMenuOption() {
        val layoutView: View = binding.layoutMenuOption
        val rootView = binding.root
        val transition = Slide()
        transition.duration = 300L
        transition.addTarget(layoutView)
        TransitionManager.beginDelayedTransition(rootView, transition)
        binding.layoutMenuOption.setVisibility(View.GONE)
    }

    /**
     * type 0 is seek, 1 is brightness and 2 is volume. Showing sets the progress maximum and the
     * first feedback. Hiding saves the brightness, commits a pending seek and fades the overlay
     * out.
     */
    fun updateGestureOverlay(type: Int, show: Boolean) {
        if (show) {
            when (type) {
                0 -> { // Seek
                    // Seek progress is counted in seconds. A duration of 125000 ms gives a maximum
                    // of 125.
                    binding.gestureProgress.setMax((player.duration / 1000).toInt())
                    showGestureFeedback(((player.currentPosition / 1000).toInt()), type)
                }
                1 -> { // Brightness
                    binding.gestureProgress.setMax(100)
                    // When the level is still -1, the overlay opens with the auto label. Otherwise
                    // it waits for the gesture to supply a value.
                    if (gestureLevel == -1f) showGestureFeedback(-1, type)
                }
                2 -> { // Volume
                    binding.gestureProgress.setMax(100)
                    val currentVolume = try {
                        audioUtils.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    } catch (e: Exception) {
                        0
                    }
                    // Shown as a percent of the maximum. With a maximum of 15 and a current volume
                    // of 9, the value is 60.
                    showGestureFeedback(currentVolume * 100 / defaultValue, type)
                }
            }
            binding.layoutGestureView.setVisibility(View.VISIBLE)
            binding.layoutGestureView.setAlpha(1f)
        } else {
            // Settings has no upsert here, so insert is used when the key is missing and update
            // when it is already stored.
            if (type == 1 && savedBrightness >= 0) {
                val settings = (initializer.app as App).settings()
                if (!settings.contains("brightness")) {
                    settings.insert("brightness", savedBrightness.toString())
                } else {
                    settings.update("brightness", savedBrightness.toString())
                }
            }
            // The seek is only carried out when the gesture ends. seekPosition is reset so a later
            // hide does not seek again.
            if (type == 0 && seekPosition > 0) {
                player.seekTo(seekPosition)

                seekPosition = 0L
                player.playWhenReady = true
            }

            // The overlay becomes GONE only after the fade ends. The next show sets alpha back to
            // 1.
            binding.layoutGestureView.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        binding.layoutGestureView.setVisibility(View.GONE)
                    }
                })
                .start()
        }
    }

    /**
     * Locking also hides the menu. Unlocking brings back clicks and the controller but leaves the
     * menu closed.
     */
    fun updateLockState() {
        if (controlsLocked) {
            binding.layoutGesture.setClickable(false)

            binding.playerView.setUseController(false)

            hideMenuOption()
        } else {
            binding.layoutGesture.setClickable(true)

            binding.playerView.setUseController(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The receiver may already be null after onPause.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver)
            batteryReceiver = null
        }

        val job = collectJob
        if (job != null) {
            job.cancel()
        }
        collectJob = null

        // Closing without the back handler (finish, the system) frees the player here.
        if (::player.isInitialized) player.release()

        // onCreate may have finished early, before the audio helper was created
        if (!::audioUtils.isInitialized) return
        try {
            audioUtils.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0)
        } catch (e: Exception) {
        }

        // The volume receiver was registered on audioUtils.context in onCreate, so it is
        // unregistered on that same context.
        audioUtils.context.unregisterReceiver(audioUtils.volumeReceiver)
        audioUtils.volumeReceiver = null
    }

    /**
     * Does nothing until the settings are ready. The job runs in a Main-dispatcher scope that is
     * not bound to the lifecycle, which is why onPause and onDestroy cancel it by hand.
     */
    fun observeInitState() {
        if (!(initializer.app as App).settings().isReady()) return

        if (collectJob == null) {
            collectJob = CoroutineScope(Dispatchers.Main).launch(block = PlayerStateCollector(this))
        }
    }

    /**
     * The null check means repeated calls register only once. onPause unregisters and clears the
     * field, so onResume can register again. ACTION_BATTERY_CHANGED is a sticky broadcast, so the
     * current battery state arrives right after registration.
     */
    fun registerBatteryReceiver() {
        if (batteryReceiver == null) {
            batteryReceiver = PlayerReceiver(PlayerEventHandler(this, 3))

            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            registerReceiver(batteryReceiver, intentFilter)
        }
    }

    /**
     * Does nothing when the player view has no subtitle view.
     */
    fun applySubtitleStyle() {
        val subtitleView: SubtitleView = binding.playerView.subtitleView ?: return
        subtitleView.setStyle(DefaultTextTrackStyle().captionStyleDefault)
    }

    /**
     * screenMode 0 and 1 map to applyScreenMode(false) and applyScreenMode(true). Any other value
     * leaves the UI as it is.
     */
    fun updateUiVisibility() {
        when (playerViewModel.screenMode) {
            0 -> {
                uiController.applyScreenMode(false)
            }

            1 -> {
                uiController.applyScreenMode(true)
            }
        }
    }

    /**
     * System UI is hidden first, then the screen mode is applied, then the stored resize mode, if
     * there is one.
     */
    fun resetUi() {
        uiController.hideSystemUi()
        updateUiVisibility()
        applyResizeMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Activity-result callbacks must be registered before the activity is started, so this
        // happens first in onCreate.
        registerForActivityResult(ResultContract(), PlayerMenuListener(this))
        // Passing this as the owner ties the back callback to the activity lifecycle.
        onBackPressedDispatcher.addCallback(this, backCallback)

        binding = VideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initializer = AppContainer(this, application as App)

        // Check intent data
        var parsedMovies: Movies? = null
        // The extra is a JSON string that gson parses into Movies. A parse error gives null
        // instead of an exception.
        val stringExtra = intent?.getStringExtra("movies")
        if (stringExtra != null) {
            parsedMovies = try { initializer.gson.fromJson(stringExtra, Movies::class.java) } catch (e: Exception) { null }
            if (parsedMovies == null) {
                val errorMessage = getString(R.string.movie_player_error, "movies data null")
                Toast.makeText(this@VideoPlayer, errorMessage, Toast.LENGTH_LONG).show()
                finish()
            }
        } else {
            val errorMessage = getString(R.string.movie_player_error, "movies data null")
            Toast.makeText(this@VideoPlayer, errorMessage, Toast.LENGTH_LONG).show()
            finish()
        }

        // finish() only schedules the close, so this return is what stops onCreate. Every lateinit
        // field set after this point stays uninitialized, which onDestroy allows for.
        if (parsedMovies != null) {
            movies = parsedMovies
        } else {
            val errorMessage = getString(R.string.movie_player_error, "movies data null")
            Toast.makeText(this@VideoPlayer, errorMessage, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Bind data
        playerViewModel.initializer = initializer
        // The view model gets the same container, storage helper and permission helper as the
        // activity.
        storageUtils = StorageUtils(this)
        storagePermission = StoragePermission(this)
        playerViewModel.storageUtils = storageUtils
        playerViewModel.storagePermission = storagePermission

        playDatabase = PlayLogDB(this)

        decorView = window.decorView
        uiController = SystemUiHelper(this, decorView)

        // Init Component
        resetUi()
        loadingHelper = ProgressHelper(binding.loading)
        registerBatteryReceiver()

        trackNameProvider = DefaultTrackNameProvider(resources)

        // Init Player
        trackSelector = DefaultTrackSelector(this)

        val renderersFactory = DefaultRenderersFactory(this)
        val builder = ExoPlayer.Builder(this, renderersFactory)

        builder.setLoadControl(DefaultLoadControl())
        builder.setTrackSelector(trackSelector)

        // Produces DataSource instances through which media data is loaded.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        // Allows redirects between http and https.
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true)

        // A User-Agent entry in the headers is moved out of the request properties. An explicit
        // movies.userAgent takes priority. For example, headers {User-Agent: X, Referer: R} with
        // no userAgent give user agent X and request properties {Referer: R}.
        if (movies.headers.isNotEmpty()) {
            val ua = movies.headers["User-Agent"]
            if (ua != null) {
                // The User-Agent is set on the factory instead of as a request header
                if (movies.userAgent == null) movies.userAgent = ua

                // This changes movies.headers itself, so the header is not sent twice.
                movies.headers.remove("User-Agent")
            }

            httpDataSourceFactory.setDefaultRequestProperties(movies.headers)
        }

        // The user agent is taken from the movie first, then from the WebView default, then from
        // the built-in constant.
        val movieUserAgent = movies.userAgent
        if (movieUserAgent != null) {
            httpDataSourceFactory.setUserAgent(movieUserAgent)
        } else {
            var userAgent: String
            try {
                userAgent = WebSettings.getDefaultUserAgent(this) ?: DEFAULT_USER_AGENT
            } catch (ex: Exception) {
                userAgent = DEFAULT_USER_AGENT
            }
            httpDataSourceFactory.setUserAgent(userAgent)
        }

        // DefaultDataSource reads file, content and asset URIs itself and passes network URIs to
        // the HTTP factory, so headers and user agent apply only to network loads.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
        val extractorsFactory = DefaultExtractorsFactory()
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
        builder.setMediaSourceFactory(mediaSourceFactory)

        player = builder.build()
        // PlaybackListener receives the activity, and it is added before any media item is set.
        player.addListener(PlaybackListener(this))

        screen = util.ScreenMetrics()
        // Screen metrics need real view sizes, so they are measured after layout.
        // onConfigurationChanged measures them again.
        binding.root.doOnLayout {
            screen.measure(this)
        }

        updateUiVisibility()

        /**
         * ------------ set up audio -----------------
         */
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // movie content, media usage, with audio focus handling
            val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()
            // Passing true lets the player handle audio focus for these media/movie attributes.
            player.setAudioAttributes(audioAttributes, true)
        }

        audioUtils = AudioUtils(this, audioManager)
        // Read before any volume is applied, because it is the divisor for the volume percent.
        defaultValue = audioUtils.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        //current audio
        initialVolume = try {
            audioUtils.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            0
        }

        //read setting saved
        val settings = (initializer.app as App).settings()
        // If "volume" is missing or not an integer, savedVolume is the current volume, which is
        // what gets applied below.
        savedVolume = try {
            // A stored value that is not an integer throws NumberFormatException, which falls back
            // to initialVolume.
            settings.read("volume")?.toInt() ?: initialVolume
        } catch (e: Exception) {
            initialVolume
        }
        //set volume default
        try {
            // Flag 0 changes the volume without showing the system volume UI.
            audioUtils.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        } catch (e: Exception) {
            // ignore
        }

        // The listener is set before the receiver is registered.
        audioUtils.volumeListener = VideoPlayerListener(this)
        audioUtils.volumeReceiver = PlayerReceiver(audioUtils, 14)
        val parentIntentFilter = IntentFilter()
        // This action string is the broadcast the system sends on a volume change. The receiver is
        // unregistered in onDestroy.
        parentIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION")
        audioUtils.context.registerReceiver(audioUtils.volumeReceiver, parentIntentFilter)

        val durationBottom = binding.root.findViewById<ConstraintLayout>(R.id.layoutDurationBottom)
        if (durationBottom != null) {
            // Runs once the bar has a height. A bar of 120 px gives the gesture area a bottom
            // margin of 220.
            durationBottom.doOnLayout { view ->
                durationBarHeight = view.height
                // keep the gesture area above the duration bar
                val params = binding.layoutGesture.layoutParams as ConstraintLayout.LayoutParams
                params.bottomMargin = durationBarHeight + 100
                binding.layoutGesture.setLayoutParams(params)
            }
        }

        // Every icon gets its own PlayerClickListener, told apart only by the integer passed with
        // the activity.
        binding.lockIcon.setOnClickListener(PlayerClickListener(this, 0))
        binding.subtitleOffIcon.setOnClickListener(PlayerClickListener(this, 1))
        binding.backIcon.setOnClickListener(PlayerClickListener(this, 2))
        binding.settingIcon.setOnClickListener(PlayerClickListener(this, 3))
        binding.iconCloseCardMenu.setOnClickListener(PlayerClickListener(this, 4))

        binding.playerView.setControllerVisibilityListener(PlayerControllerListener(this))

        // A global layout listener runs on every layout pass of the menu, not just the first one.
        binding.layoutMenuOption.viewTreeObserver
            .addOnGlobalLayoutListener(MenuLayoutListener(this))

        val gestureCallback = PlayerEventHandler(this, 1)
        GestureHandler(this, screen, binding.layoutGesture, gestureCallback)

        // Applies any stored brightness to the window before playback starts.
        readBrightness()

        binding.navigationMenu.setOnItemSelectedListener(PlayerMenuListener(this))
        // no tint: each tab's placeholder icon keeps its own colour
        binding.navigationMenu.itemIconTintList = null

        binding.title.text = movies.title
        playerViewModel.listener = VideoPlayerListener(this)
        binding.playerView.requestFocus()
        // The player is attached to the view only after listeners, audio and gestures are set up.
        binding.playerView.player = player

        // A history record gives back the last position and subtitle. A value that does not start
        // with "http" is a local path, and one that does is a remote URL.
        val uid = movies.uid
        if (uid != null) {
            //check for last play
            val history = playDatabase.findByUid(uid)
            if (history != null) {
                if (history.subtitle.isNotEmpty()) {
                    if (!history.subtitle.startsWith("http")) {
                        //load local subtitle
                        try {
                            val fileUri = Uri.parse(history.subtitle)

                            val file = File(fileUri.path!!)
                            if (file.exists()) {
                                loadLocalSubtitle(file, file.name, history.lastPosition)
                                // loadLocalSubtitle prepares the player itself. This return skips
                                // the settings-ready check and the preparePlayback call below.
                                return
                            } else {
                                //remove db
                                playDatabase.delete(uid)
                            }
                        } catch (e: Exception) {
                            //remove db
                            playDatabase.delete(uid)
                        }
                    } else {
                        if (history.subtitle.startsWith("http")) {
                            // The restored configuration gets the stored title as its language.
                            // preparePlayback adds it to the item.
                            val lastSubId = history.titleSub + "Play"
                            playSubtitleTitle = lastSubId
                            val subtitleUri = Uri.parse(history.subtitle)

                            val subtitle = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                            subtitle.setLanguage(history.titleSub)
                            subtitle.setMimeType("application/x-subrip")
                            subtitle.setId(lastSubId)

                            pendingSubtitles.add(subtitle.build())
                        }
                    }
                }
                startPosition = history.lastPosition
            }
        }

        // If the settings are not loaded yet, the loading indicator stays up. A LoadStateObserver
        // is attached to the settings' loadState, and playback is not prepared here.
        if (!(initializer.app as App).settings().isReady()) {
            loadingHelper.show()
            (initializer.app as App).settings().loadState().observe(this, LoadStateObserver(this, 1))
            return
        }
        preparePlayback()
    }

    fun preparePlayback() {
        // The item is built only once, while mediaItem is null; loadLocalSubtitle clears it to
        // force a rebuild. On every call the method ends in player.playWhenReady = true.
        if (mediaItem == null) {
            val isLocalFile = !movies.url!!.startsWith("http")
            var uri: Uri? = Uri.parse(movies.url)
            if (isLocalFile) {
                // Opening the file checks it before the item is built. If it fails, uri becomes
                // null, no item is built, and the activity finishes below.
                val dataSource: FileDataSource? = try {
                    val fileDataSource = FileDataSource()
                    fileDataSource.open(DataSpec(uri!!))
                    fileDataSource
                } catch (e: FileDataSource.FileDataSourceException) {
                    e.printStackTrace()
                    null
                }
                if (dataSource == null) {
                    val errorMessage = getString(R.string.movie_player_error, "fileDataSource null")
                    Toast.makeText(this@VideoPlayer, errorMessage, Toast.LENGTH_LONG).show()
                    uri = null
                } else {
                    uri = dataSource.uri
                    if (uri == null) {
                        val errorMessage = getString(R.string.movie_player_error, "fileUri null")
                        Toast.makeText(this@VideoPlayer, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            if (uri != null) {
                val metaData = MediaMetadata.Builder()
                metaData.setTitle(movies.title)
                val builder = MediaItem.Builder()
                builder.setUri(uri)
                builder.setMediaMetadata(metaData.build())

                // A DRM scheme UUID turns on DRM. The license URI and its request headers are
                // added only when they are present.
                val uuid = movies.uuid
                if (uuid != null) {
                    val drmConfigurationBuilder = MediaItem.DrmConfiguration.Builder(uuid)
                    val licenseUrl = movies.lisenceUrl
                    if (licenseUrl != null) {
                        drmConfigurationBuilder.setLicenseUri(Uri.parse(licenseUrl))
                    }
                    if (movies.drmHeaders.isNotEmpty()) drmConfigurationBuilder.setLicenseRequestHeaders(movies.drmHeaders)
                    builder.setDrmConfiguration(drmConfigurationBuilder.build())
                }
                // The movie's subtitle list is added to the queue on every build.
                if (movies.listSubtitleURL.isNotEmpty()) {
                    movies.listSubtitleURL.forEach {
                        pendingSubtitles.add(it.mediaItemSubtitleConfiguration)
                    }
                }

                if (pendingSubtitles.isNotEmpty()) {
                    // A copy is passed so that clearing the queue does not empty the builder's
                    // list.
                    builder.setSubtitleConfigurations(ArrayList(pendingSubtitles))
                    pendingSubtitles.clear()
                }
                mediaItem = builder
            }

            val item = mediaItem
            // With no item, the activity finishes. playWhenReady is still set below.
            if (item == null) finish() else {
                try {
                    // startPosition is in milliseconds. If setMediaItem or prepare throws, the
                    // activity finishes.
                    player.setMediaItem(item.build(), startPosition)
                    player.prepare()
                } catch (e: Exception) {
                    finish()
                }
            }
        }

        player.playWhenReady = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Measures again after the next layout, once the views have their new size.
        binding.root.doOnNextLayout { screen.measure(this) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Hides the system UI again when the window gets focus back, for example after a
            // dialog closes.
            resetUi()
        }
    }

    override fun onResume() {
        super.onResume()
        registerBatteryReceiver()
        resetUi()
        observeInitState()
        hideMenuOption()
        // Puts any stored brightness back on the window.
        readBrightness()
        // This mirrors onPause: the receiver is re-registered, the collector restarted, and
        // playWhenReady = true here pairs with playWhenReady = false there.
        player.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver)
            batteryReceiver = null
        }

        val job = collectJob
        if (job != null) {
            job.cancel()
        }
        collectJob = null
        // Playback is paused but not released. onResume starts it again.
        player.playWhenReady = false
    }

    /**
     * Applies the resize mode from view model.
     */
    fun applyResizeMode() {
        // Values below zero leave the player view's current resize mode in place.
        if (playerViewModel.resizeMode > -1) {
            binding.playerView.setResizeMode(playerViewModel.resizeMode)
        }
    }

    fun readBrightness() {
        val settings = (initializer.app as App).settings()
        val value = try {
            // A missing or non-numeric value becomes -1, and the window brightness is then left
            // unchanged.
            settings.read("brightness")?.toFloat() ?: -1f
        } catch (e: Exception) {
            -1f
        }

        if (value >= 0f) {
            try {
                val layoutParams = window.attributes

                if (layoutParams != null) {
                    // WindowManager.LayoutParams.screenBrightness runs from 0 to 1, so a stored
                    // 0.5 means half brightness. The attributes must be set again for the change
                    // to take effect.
                    layoutParams.screenBrightness = value
                    window.attributes = layoutParams
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Updates subtitle icon.
     */
    fun updateSubtitleIcon() {
        // The "on" icon needs a chosen text track, its format and subtitles not disabled. Every
        // other case shows the "off" icon.
        if (subtitleFormat != null && subtitleTrack != null) {
            if (subtitleDisabled) {
                binding.subtitleOffIcon.setImageResource(R.drawable.ic_baseline_subtitles_off_24)
            } else {
                binding.subtitleOffIcon.setImageResource(R.drawable.ic_baseline_subtitles_24)
            }
        } else {
            binding.subtitleOffIcon.setImageResource(R.drawable.ic_baseline_subtitles_off_24)
        }
    }

    /**
     * Shows the styled gesture feedback.
     */
    fun showGestureFeedback(value: Int, type: Int) {
        // value is the progress to show. For seek it is in seconds, and for brightness and volume
        // it is a percent.
        val iconRes: Int
        when (type) {
            0 -> { // Seek feedback
                val duration = player.duration
                if (seekPosition > 0) {
                    // Direction comes from comparing the target with the current position. A
                    // target of 90000 ms while at 60000 ms shows fast forward.
                    val isForward = seekPosition > player.currentPosition

                    iconRes = if (isForward) R.drawable.ic_baseline_fast_forward_24 else R.drawable.ic_baseline_fast_rewind_24
                    binding.gestureIcon.setImageResource(iconRes)
                    binding.gesturePercen.setText(
                        this@VideoPlayer.getString(
                            if (isForward) R.string.fast_forward else R.string.fast_rewind,
                            formatTime(seekPosition),
                            if (duration > 0) formatTime(duration) else "0"
                        )
                    )

                    binding.gestureProgress.setProgress(value)
                } else {
                    // With no seek target yet, the current position is shown with the forward
                    // icon.
                    iconRes = R.drawable.ic_baseline_fast_forward_24
                    binding.gestureIcon.setImageResource(iconRes)
                    val position = player.currentPosition
                    binding.gesturePercen.setText(
                        this@VideoPlayer.getString(
                            R.string.fast_forward,
                            if (position > 0) formatTime(position) else "0",
                            if (duration > 0) formatTime(duration) else "0"
                        )
                    )

                    binding.gestureProgress.setProgress(value)
                }
            }

            1 -> { // Brightness mode
                // A negative value means automatic brightness: the auto icon, the auto label and
                // empty progress.
                if (value < 0) {
                    iconRes = R.drawable.ic_baseline_brightness_auto_24
                    binding.gestureIcon.setImageResource(iconRes)
                    binding.gesturePercen.setText(this@VideoPlayer.getString(R.string.brightness_auto))
                    binding.gestureProgress.setProgress(0)
                } else {
                    iconRes = R.drawable.brightness_level
                    binding.gestureIcon.setImageResource(iconRes)
                    // The drawable level tracks the brightness percent, so the icon changes as the
                    // value changes.
                    binding.gestureIcon.getDrawable().setLevel(value)
                    binding.gesturePercen.setText(this@VideoPlayer.getString(R.string.brightness_percen, value))
                    binding.gestureProgress.setProgress(value)
                }
            }

            2 -> { // Volume mode
                // Zero shows the muted icon and label instead of "0%".
                if (value > 0) {
                    iconRes = R.drawable.ic_baseline_volume_up_24
                    binding.gestureIcon.setImageResource(iconRes)
                    binding.gesturePercen.setText(this@VideoPlayer.getString(R.string.volume_percen, value))
                    binding.gestureProgress.setProgress(value)
                } else {
                    iconRes = R.drawable.ic_baseline_volume_off_24
                    binding.gestureIcon.setImageResource(iconRes)
                    binding.gesturePercen.setText(this@VideoPlayer.getString(R.string.volume_off))
                    binding.gestureProgress.setProgress(0)
                }
            }
        }
    }

    /**
     * Helper method to format time for gestures.
     */
    private fun formatTime(timeMs: Long): String {
        // Whole seconds only. 65000 ms becomes 65 s, which DateUtils formats as "01:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs)
        try {
            return DateUtils.formatElapsedTime(seconds)
        } catch (e: Exception) {
            return "0"
        }
    }

    /**
     * Saves the current playback position to the database.
     */
    fun savePlaybackPosition(reset: Boolean) {
        // Movies without a uid are never saved.
        val uid: String? = movies.uid

        if (uid != null) {
            // reset stores 0 so the next start begins at the beginning. Otherwise the current
            // position is stored.
            playDatabase.updateLastPosition(if (reset) 0L else player.currentPosition, uid)
        }
    }

    /**
     * Lifts the subtitles above the duration bar, or puts them back at the bottom.
     */
    fun setSubtitleBottomMargin(show: Boolean) {
        // The exo_subtitles view is assumed to sit in a ConstraintLayout. When shown, it is raised
        // 25 px above the duration bar; a 120 px bar gives a margin of 145.
        val subtitleView: View = binding.root.findViewById<SubtitleView>(R.id.exo_subtitles)
        val params = subtitleView.layoutParams as ConstraintLayout.LayoutParams
        if (show) {
            params.bottomMargin = durationBarHeight + 25
        } else {
            params.bottomMargin = 0
        }
        subtitleView.setLayoutParams(params)
    }

    //subtitle

    /**
     * Called when a user clicks on a track.
     *
     * @param type The type of the clicked track: 2 for video, 3 for text.
     * @param index The index in the track list; -1 for a text track toggles the subtitle on or off.
     */
    fun onTrackSelected(type: Int, index: Int) {
        // Starts from the current parameters so earlier overrides and disabled types are kept.
        val parametersBuilder = trackSelector.buildUponParameters()

        when (type) {
            2 -> {
                // The same index picks the override and the format from parallel lists.
                val videoTrack = trackFormats.listVideo[index]
                parametersBuilder.setOverrideForType(videoTrack)

                videoFormat = trackFormats.listVideoFormat[index]

                val currentSubtitle = subtitleTrack
                if (currentSubtitle != null) {
                    if (subtitleDisabled) {
                        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    } else {
                        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    }

                    // The subtitle override and its on/off state are applied again with the new
                    // video override.
                    parametersBuilder.setOverrideForType(currentSubtitle)

                }
            }

            3 -> {
                // -1 flips subtitleDisabled and the text-track flag but keeps the current
                // override.
                if (index == -1) {
                    // Toggle the current subtitle on or off
                    if (subtitleDisabled) {
                        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        subtitleDisabled = false
                    } else {
                        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        subtitleDisabled = true
                    }
                } else {
                    applySubtitleStyle()
                    parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)

                    // The local variable hides the field. The field is set through this.
                    val subtitleTrack = trackFormats.listText[index]
                    this.subtitleTrack = subtitleTrack
                    parametersBuilder.setOverrideForType(subtitleTrack)
                    subtitleFormat = trackFormats.listTextFormat[index]

                    subtitleDisabled = false

                    val uid = movies.uid
                    if (uid != null) {
                        // The same index is used on the current item's subtitle configurations.
                        // Out-of-range indexes are skipped, and errors are ignored.
                        player.currentMediaItem?.localConfiguration?.subtitleConfigurations?.let { list ->
                            try {
                                if (index < list.size) {
                                    val subId = list[index].uri.toString()

                                    playDatabase.updateSubtitle(
                                        uid,
                                        subId.replace("file://", ""),
                                        trackFormats.listTextTitle[index] as String
                                    )
                                }
                            } catch (e: Exception) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }

        // Setting the parameters makes the player select tracks again.
        trackSelector.setParameters(parametersBuilder)

        player.playWhenReady = true

        buildMediaInfo()
    }

    /**
     * Builds the media information list and hands it to the view model.
     */
    fun buildMediaInfo() {
        // The list is reused, so it is cleared first to stop repeated calls from adding entries
        // twice.
        mediaInfoList.clear()
        mediaInfoList.add(KeyValue().set("Title", movies.title))
        mediaInfoList.add(KeyValue().set("Url", movies.url))

        val subtitles = ArrayList<String?>()
        for (subtitleURL: SubtitleURL in movies.listSubtitleURL) {
            subtitles.add(subtitleURL.language)
        }
        if (subtitles.isNotEmpty()) {
            mediaInfoList.add(
                KeyValue().set("Subtitles", subtitles.joinToString(", ")))
        }

        val fm = videoFormat
        if (fm != null) {
            // Format.NO_VALUE marks an unknown field, and such fields are left out.
            if (fm.width != Format.NO_VALUE) mediaInfoList.add(KeyValue().set("Width", fm.width.toString()))
            if (fm.height != Format.NO_VALUE) mediaInfoList.add(
                KeyValue().set(
                    "Height",
                    fm.height.toString()
                )
            )

            val sampleMimeType = fm.sampleMimeType
            if (sampleMimeType != null) mediaInfoList.add(KeyValue().set("Video Type", sampleMimeType))
            val codecs = fm.codecs
            if (codecs != null) mediaInfoList.add(
                KeyValue().set(
                    "Video Codec",
                    codecs
                )
            )

            // The frame rate is cut to a whole number: 23.976 becomes "23/s".
            if (fm.frameRate > Format.NO_VALUE) mediaInfoList.add(
                KeyValue().set(
                    "FrameRate",
                    fm.frameRate.toInt().toString() + "/s"
                )
            )
        }

        val textFormat = subtitleFormat
        if (textFormat != null) {
            val language = textFormat.language
            var defaultSubtitleInfo: String
            // A two-letter code is a language code. In an English default locale, "de"
            // becomes Locale("de") and displays as "German".
            if (!language.isNullOrEmpty() && language.length == 2) {
                // Locale("de").displayLanguage shows "German" in an English default locale.
                defaultSubtitleInfo = Locale(language).displayLanguage
            } else if (language != null) {
                defaultSubtitleInfo = language
            } else {
                defaultSubtitleInfo = "Unknow Subtitle"
            }
            if (subtitleDisabled) {
                defaultSubtitleInfo = "$defaultSubtitleInfo (Disabled)"
            }
            mediaInfoList.add(
                KeyValue()
                    .set(
                        "Current Subtitle",
                        defaultSubtitleInfo
                    )
            )
        }
        // The view model gets the same list instance on every call.
        playerViewModel.mediaInfo = mediaInfoList
        // The icon is refreshed here because every track change ends in this method.
        updateSubtitleIcon()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            // Only request code 212 is handled. The stored requester is cast to StorageFragment,
            // and a different type makes the cast throw.
            requestCode == 212 ->
                if (storagePermission.isGranted(requestCode, grantResults)) {
                    val requester = playerViewModel.permissionRequester
                    if (requester != null) (requester as StorageFragment).onPermissionGranted()
                }
        }
    }
}
