package com.lanmelia.streamcast.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.IntentFilter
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
import androidx.fragment.app.i0_2

import b.c as ResultContract

import b6.q
import b6.w_2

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

import d.c0_2
import d.p_2

import d6.a0_2
import d6.o_2
import d6.z_2

import databinding.VideoPlayerBinding

import db.PlayLogDb

import e6.f0_2
import e6.n_2

import fragment.MenuFragment
import fragment.StorageFragment
import fragment.TrackFragment

import g4.e1_2
import g4.f1_2
import g4.g0_2
import g4.h1_2
import g4.i1_2
import g4.q0_2
import g4.r_2
import g4.t0_2
import g4.x0
import g4.y0_2

import ids.IdGenerator

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import l9.k0_2
import l9.l0_2

import o7.n3_2

import permission.StoragePermission

import rd.z0_2

import setup.Initializer

import storage.StorageUtils

import u1.x

import ud.j_2

import util.AudioUtils
import util.GestureHandler
import util.SystemUiController

import viewmodel.PlayerViewModel

import widget.LoadingHelper

class VideoPlayer : p_2() {
    lateinit var binding: VideoPlayerBinding
    lateinit var movies: Movies
    lateinit var player: g0_2

    var mediaItem: t0_2? = null
    var subtitleTrack: w_2? = null

    var savedVolume = 0
    var savedBrightness = 0f
    var durationBarHeight = 0
    lateinit var playDatabase: PlayLogDb
    lateinit var uiController: SystemUiController
    var pendingTime: Long = 0
    var playSubtitleTitle: String? = null

    val pendingSubtitles = ArrayList<f1_2>()
    val trackFormats = ListTrackFormat()

    lateinit var trackSelector: q

    var videoFormat: q0_2? = null
    var subtitleFormat: q0_2? = null

    lateinit var audioUtils: AudioUtils

    var collectJob: z0_2? = null
    var initialVolume = 0
    var seekPosition: Long = 0L
    var defaultValue = 0
    var startPosition: Long = 0
    lateinit var screen: j0.w_2
    lateinit var storageUtils: StorageUtils
    lateinit var resourceHelper: c6.e_2
    lateinit var loadingHelper: LoadingHelper
    lateinit var audioManager: AudioManager
    var controlsLocked = false
    var pendingFlag = false
    var pendingIndex = 0
    var pendingCount = 0
    val playerViewModel: PlayerViewModel by viewModels()
    lateinit var decorView: View
    val backCallback = i0_2(this, 7)
    val mediaInfoList = ArrayList<KeyValue>()
    var batteryReceiver: c0_2? = null

    var subtitleDisabled = true
    var gestureLevel = -1f
    var localSubId: String? = null
    lateinit var initializer: Initializer
    lateinit var storagePermission: StoragePermission

    companion object {
        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 12; Pixel 4 XL) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Mobile Safari/537.36"
    }

    /**
     * Queues a SubRip subtitle from a local file and forces the media item to be rebuilt with it.
     * Each failure path shows a toast, calls player.Q(true) and returns without touching the
     * current item.
     */
    fun loadLocalSubtitle(file: File, name: String, lastPosition: Long) {
        val fileUri: Uri? = Uri.fromFile(file)
        if (fileUri == null) {
            Toast.makeText(this@VideoPlayer, "Local subtitle Uri null", Toast.LENGTH_LONG).show()
            player.Q(true)
            return
        }
        val dataSource: a0_2? = try {
            val fileDataSource = a0_2()
            fileDataSource.b(o_2(fileUri))
            fileDataSource
        } catch (e: z_2) {
            e.printStackTrace()
            null
        }
        if (dataSource == null) {
            Toast.makeText(this@VideoPlayer, "Local subtitle fileDataSource null", Toast.LENGTH_LONG).show()
            player.Q(true)
            return
        }
        val uri = dataSource.f
        if (uri == null) {
            Toast.makeText(this@VideoPlayer, "Local subtitle fileUri null", Toast.LENGTH_LONG).show()
            player.Q(true)
            return
        }
        //create sub id
        val subtitleId = "localsub${IdGenerator.next()}"
        localSubId = subtitleId

        val subtitle = e1_2(uri)
        subtitle.a = "application/x-subrip"
        subtitle.e = name
        subtitle.f = subtitleId

        pendingSubtitles.add(f1_2(subtitle))

        // rebuild the media item so the new subtitle is included
        mediaItem = null
        // A positive lastPosition (from the play log) wins. For example, 0 falls back to
        // player.u().
        startPosition =
            if (lastPosition > 0) lastPosition else player.u()

        preparePlayback()
    }

    fun releasePlayer() {
        try {
            player.Q(false)
            // The position is saved before the calls below change the player's state. Any
            // exception in this sequence is swallowed.
            savePlaybackPosition(false)
            // stop playback and clear the current cues
            player.Y()
            player.Y()
            player.A.e(1, player.A())
            player.T(null)
            player.e0 = r5.c.d
            player.J()
        } catch (e: Exception) {
            // ignore
        }
    }

    fun showMenuFragment() {
        val menuFragment = MenuFragment()
        val transaction = androidx.fragment.app.a_2(w())
        transaction.h(R.id.fragmentFrameLayout, menuFragment)
        transaction.d(true)
    }

    fun showTrackFragment(trackType: Int) {
        val trackFragment = TrackFragment()
        trackFragment.trackType = trackType
        val transaction = androidx.fragment.app.a_2(w())
        transaction.h(R.id.fragmentFrameLayout, trackFragment)
        transaction.d(true)
    }

    fun hideMenuOption() {
        val layoutView: View = binding.layoutMenuOption
        val rootView = binding.root
        val hideMenu: x = u1.t_2()
        // The 300 ms transition is configured and started before the visibility change, so the
        // change is what it animates.
        hideMenu.e = 300L
        hideMenu.b(layoutView)
        u1.a0_2.a(rootView, hideMenu)
        binding.layoutMenuOption.setVisibility(View.GONE)
    }

    fun updateGestureOverlay(type: Int, show: Boolean) {
        if (show) {
            when (type) {
                0 -> { // Seek
                    // Seek progress is counted in whole seconds. For example, a duration of
                    // 5,400,000 ms gives a max of 5400.
                    binding.gestureProgress.setMax((player.z() / 1000).toInt())
                    showGestureFeedback(((player.u() / 1000).toInt()), type)
                }
                1 -> { // Brightness
                    binding.gestureProgress.setMax(100)
                    // gestureLevel -1f is passed on as -1, which showGestureFeedback shows as
                    // automatic brightness.
                    if (gestureLevel == -1f) showGestureFeedback(-1, type)
                }
                2 -> { // Volume
                    binding.gestureProgress.setMax(100)
                    val currentVolume = try {
                        audioUtils.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    } catch (e: Exception) {
                        0
                    }
                    // This gives a percentage of the maximum stream volume with integer division.
                    // For example, 7 of 15 gives 46.
                    showGestureFeedback(currentVolume * 100 / defaultValue, type)
                }
            }
            binding.layoutGestureView.setVisibility(View.VISIBLE)
            binding.layoutGestureView.setAlpha(1f)
        } else {
            // Brightness is persisted only when the gesture ends and savedBrightness is not
            // negative. The key is inserted the first time and updated after that.
            if (type == 1 && savedBrightness >= 0) {
                val settings = (initializer.app as App).settings()
                if (!settings.contains("brightness")) {
                    settings.insert("brightness", savedBrightness.toString())
                } else {
                    settings.update("brightness", savedBrightness.toString())
                }
            }
            // A seek gesture only applies its target on release, and only if it is positive. It is
            // then reset to 0 so the next gesture starts clean.
            if (type == 0 && seekPosition > 0) {
                player.N(player.s(), seekPosition)

                seekPosition = 0L
                player.Q(true)
            }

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

    fun updateLockState() {
        // While locked, the gesture area and player controller are disabled and the menu is
        // hidden.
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

        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver)
            batteryReceiver = null
        }

        // collectJob is cleared in both onPause and onDestroy, so observeInitState can start a
        // fresh one on the next resume.
        val job = collectJob
        if (job != null) {
            job.h(rd.m0_2(job.k(), null, job))
        }
        collectJob = null

        // onCreate may have finished early, before the audio helper was created
        if (!::audioUtils.isInitialized) return
        try {
            // This restores the volume captured in onCreate before the saved volume was applied.
            audioUtils.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0)
        } catch (e: Exception) {
        }

        // The receiver is unregistered on the same context it was registered on in onCreate.
        audioUtils.context.unregisterReceiver(audioUtils.volumeReceiver)
        audioUtils.volumeReceiver = null
    }

    fun observeInitState() {
        if (!(initializer.app as App).settings().isReady()) return

        // At most one collector runs at a time, and only once settings are ready. onResume calls
        // this every time.
        if (collectJob == null) {
            collectJob = p8.a_2.w(p8.a_2.a(j_2.a), PlayerStateCollector(this, null))
        }
    }

    fun registerBatteryReceiver() {
        // The null check makes this a no-op when already registered. onCreate and onResume both
        // call it, and onPause unregisters it.
        if (batteryReceiver == null) {
            batteryReceiver = c0_2(PlayerEventHandler(this, 3))

            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            registerReceiver(batteryReceiver, intentFilter)
        }
    }

    fun applySubtitleStyle() {
        val subtitleView: SubtitleView = binding.playerView.subtitleView ?: return
        subtitleView.setStyle(DefaultTextTrackStyle().captionStyleDefault)
    }

    fun updateUiVisibility() {
        // Modes other than 0 and 1 leave the system UI as it is.
        when (playerViewModel.screenMode) {
            0 -> {
                uiController.applyScreenMode(false)
            }

            1 -> {
                uiController.applyScreenMode(true)
            }
        }
    }

    fun resetUi() {
        uiController.hideSystemUi()
        updateUiVisibility()
        applyResizeMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        q(PlayerMenuListener(this), ResultContract())
        j.a(this, backCallback)

        binding = VideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initializer = Initializer(this, application as App)

        // Check intent data
        var parsedMovies: Movies? = null
        val stringExtra = intent?.getStringExtra("movies")
        if (stringExtra != null) {
            parsedMovies = (initializer.gson as com.google.gson.k_2).b(Movies::class.java, stringExtra) as Movies?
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

        // finish() does not end onCreate, so this branch must return itself. Every later line
        // reads the lateinit movies, which is only assigned on the other branch.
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
        storageUtils = StorageUtils(this)
        storagePermission = StoragePermission(this)
        playerViewModel.storageUtils = storageUtils
        playerViewModel.storagePermission = storagePermission

        playDatabase = PlayLogDb(this)

        decorView = window.decorView
        uiController = SystemUiController(this, decorView)

        // Init Component
        resetUi()
        loadingHelper = LoadingHelper(binding.loading)
        registerBatteryReceiver()

        resourceHelper = c6.e_2(resources)

        // Init Player
        trackSelector = q(this, a3.e_2())

        val renderer = g4.o_2(this)
        val builder = g4.v(this, renderer)

        val loadControl = g4.l()
        // Every assignment to the builder is preceded by n3_2.o(!builder.t), and t is set true
        // only just before the player is built. All builder configuration therefore has to come
        // before that point.
        n3_2.o(!builder.t)
        builder.f = r_2(loadControl, 2)
        n3_2.o(!builder.t)
        builder.e = r_2(trackSelector, 0)

        // Produces DataSource instances through which media data is loaded.
        val httpDataSourceFactory = d6.v()
        httpDataSourceFactory.e = true

        // User-Agent is moved out of the header map and removed in every case, so it is never sent
        // as a plain request property. A value already in movies.userAgent takes precedence over
        // the header's value. The request properties are replaced as a whole under their own lock,
        // and only when headers exist.
        if (movies.headers.isNotEmpty()) {
            val ua = movies.headers["User-Agent"]
            if (ua != null) {
                // The User-Agent is set on the factory instead of as a request header
                if (movies.userAgent == null) movies.userAgent = ua

                movies.headers.remove("User-Agent")
            }

            val headers: Map<String, String> = movies.headers
            val requestProperties = httpDataSourceFactory.a
            synchronized(requestProperties) {
                requestProperties.b = null
                requestProperties.a.clear()
                requestProperties.a.putAll(headers)
            }
        }

        // The user agent comes from the movie first, then from the WebView default, then from
        // DEFAULT_USER_AGENT. If getDefaultUserAgent throws, the constant is used.
        val movieUserAgent = movies.userAgent
        if (movieUserAgent != null) {
            httpDataSourceFactory.b = movieUserAgent
        } else {
            val userAgent: String
            try {
                userAgent = WebSettings.getDefaultUserAgent(this) ?: DEFAULT_USER_AGENT
            } catch (ex: Exception) {
                userAgent = DEFAULT_USER_AGENT
            }
            httpDataSourceFactory.b = userAgent
        }

        val dataSourceFactory = d6.t_2(this, httpDataSourceFactory)
        val extractorsFactory = l4.i_2()
        val mediaSourceFactory = i5.m_2(dataSourceFactory, extractorsFactory)
        n3_2.o(!builder.t)
        builder.d = r_2(mediaSourceFactory, 1)

        n3_2.o(!builder.t)
        builder.t = true
        player = g0_2(builder)
        player.l_3.a(PlaybackListener(this))

        screen = j0.w_2()
        binding.root.doOnLayout {
            screen.b(this)
        }

        updateUiVisibility()

        /**
         * ------------ set up audio -----------------
         */
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // movie content, media usage, with audio focus handling
            val audioAttributes = i4.d_2(3, 0, 1, 1, 0)
            player.Y()
            // This whole block is skipped when player.h0 is set. Attributes are stored and
            // forwarded only if they differ from player.b0. The selector is told (selector.d())
            // only when its stored attributes actually change.
            if (!player.h0) {
                if (!f0_2.a(player.b0, audioAttributes)) {
                    player.b0 = audioAttributes
                    player.O(1, 3, audioAttributes)
                    player.B.b(f0_2.A(1))
                    player.l_3.c(20, m0.b_2(audioAttributes, 13))
                }
                player.A.c(audioAttributes)
                val selector = player.h as q
                val changed = synchronized(selector.c) {
                    val differs = selector.i != audioAttributes
                    selector.i = audioAttributes
                    differs
                }
                if (changed) {
                    selector.d()
                }
                val playWhenReady = player.A()
                val focusState = player.A.e(player.B(), playWhenReady)
                // The second argument is 2 only when playWhenReady is true and focusState is not
                // 1. Otherwise it is 1.
                player.V(focusState, if (playWhenReady && focusState != 1) 2 else 1, playWhenReady)
                player.l_3.b()
            }
        }

        audioUtils = AudioUtils(this, audioManager)
        defaultValue = audioUtils.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        //current audio
        initialVolume = try {
            audioUtils.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            0
        }

        //read setting saved
        val settings = (initializer.app as App).settings()
        // If "volume" is missing or not an integer, savedVolume is 0, and 0 is what gets applied
        // below.
        savedVolume = try {
            settings.read("volume")?.toInt() ?: 0
        } catch (e: Exception) {
            0
        }
        //set volume default
        try {
            audioUtils.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        } catch (e: Exception) {
            // ignore
        }

        audioUtils.volumeListener = VideoPlayerListener(this)
        audioUtils.volumeReceiver = c0_2(audioUtils, 14)
        val parentIntentFilter = IntentFilter()
        parentIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION")
        audioUtils.context.registerReceiver(audioUtils.volumeReceiver, parentIntentFilter)

        val durationBottom = binding.root.findViewById<ConstraintLayout>(R.id.layoutDurationBottom)
        if (durationBottom != null) {
            // durationBarHeight is only known after layout and is also used by
            // setSubtitleBottomMargin. For example, a 120 px bar gives the gesture area a 220 px
            // bottom margin.
            durationBottom.doOnLayout { view ->
                durationBarHeight = view.height
                // keep the gesture area above the duration bar
                val params = binding.layoutGesture.layoutParams as ConstraintLayout.LayoutParams
                params.bottomMargin = durationBarHeight + 100
                binding.layoutGesture.setLayoutParams(params)
            }
        }

        binding.lockIcon.setOnClickListener(PlayerClickListener(this, 0))
        binding.subtitleOffIcon.setOnClickListener(PlayerClickListener(this, 1))
        binding.backIcon.setOnClickListener(PlayerClickListener(this, 2))
        binding.settingIcon.setOnClickListener(PlayerClickListener(this, 3))
        binding.iconCloseCardMenu.setOnClickListener(PlayerClickListener(this, 4))

        binding.playerView.setControllerVisibilityListener(PlayerControllerListener(this))

        binding.layoutMenuOption.viewTreeObserver
            .addOnGlobalLayoutListener(MenuLayoutListener(this))

        val gestureCallback = PlayerEventHandler(this, 1)
        GestureHandler(this, screen, binding.layoutGesture, gestureCallback)

        readBrightness()

        binding.navigationMenu.setOnItemSelectedListener(PlayerMenuListener(this))

        binding.title.text = movies.title
        playerViewModel.listener = VideoPlayerListener(this)
        binding.playerView.requestFocus()
        binding.playerView.player = player

        val uid = movies.uid
        if (uid != null) {
            //check for last play
            val history = playDatabase.find(uid)
            if (history != null) {
                if (history.subtitle.isNotEmpty()) {
                    if (!history.subtitle.startsWith("http://")) {
                        //load local subtitle
                        try {
                            val fileUri = Uri.parse(history.subtitle)

                            val file = File(fileUri.path!!)
                            if (file.exists()) {
                                // loadLocalSubtitle ends by calling preparePlayback, so onCreate
                                // returns here. The settings readiness check and startPosition
                                // assignment below are skipped, and loadLocalSubtitle sets
                                // startPosition itself.
                                loadLocalSubtitle(file, file.name, history.lastPosition)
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
                            // The subtitle id is titleSub plus "Play", also kept in
                            // playSubtitleTitle. It is queued, then attached when preparePlayback
                            // builds the item.
                            val lastSubId = history.titleSub + "Play"
                            playSubtitleTitle = lastSubId
                            val subtitleUri = Uri.parse(history.subtitle)

                            val subtitle = e1_2(subtitleUri)
                            subtitle.e = history.titleSub
                            subtitle.a = "application/x-subrip"
                            subtitle.f = lastSubId

                            pendingSubtitles.add(f1_2(subtitle))
                        }
                    }
                }
                startPosition = history.lastPosition
            }
        }

        // While settings are not ready, preparePlayback is not called here. The loading view is
        // shown and loadState is observed with LoadStateObserver.
        if (!(initializer.app as App).settings().isReady()) {
            loadingHelper.show()
            (initializer.app as App).loadState().e(this, LoadStateObserver(this, 1))
            return
        }
        preparePlayback()
    }

    fun preparePlayback() {
        // The item is built only once, while mediaItem is null; loadLocalSubtitle clears it to
        // force a rebuild. On every call the method ends in player.Q(true).
        if (mediaItem == null) {
            // "http" also matches "https", so only non-http URLs go through the file data source.
            // movies.url must be non-null here.
            val isLocalFile = !movies.url!!.startsWith("http")
            var uri: Uri? = Uri.parse(movies.url)
            if (isLocalFile) {
                val dataSource: a0_2? = try {
                    val fileDataSource = a0_2()
                    fileDataSource.b(o_2(uri))
                    fileDataSource
                } catch (e: z_2) {
                    e.printStackTrace()
                    null
                }
                if (dataSource == null) {
                    val errorMessage = getString(R.string.movie_player_error, "fileDataSource null")
                    Toast.makeText(this@VideoPlayer, errorMessage, Toast.LENGTH_LONG).show()
                    uri = null
                } else {
                    uri = dataSource.f
                    if (uri == null) {
                        val errorMessage = getString(R.string.movie_player_error, "fileUri null")
                        Toast.makeText(this@VideoPlayer, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // A null uri leaves mediaItem null, and the activity finishes below.
            if (uri != null) {
                val metaData = h1_2()
                metaData.a = movies.title
                val builder = t0_2()
                builder.b = uri
                builder.j = i1_2(metaData)

                val uuid = movies.uuid
                if (uuid != null) {
                    val drmConfigurationBuilder = x0(uuid)
                    val licenseUrl = movies.lisenceUrl
                    if (licenseUrl != null) {
                        drmConfigurationBuilder.b = Uri.parse(licenseUrl)
                    }
                    if (movies.drmHeaders.isNotEmpty()) drmConfigurationBuilder.c = l0_2.a(movies.drmHeaders)
                    builder.e = x0(y0_2(drmConfigurationBuilder))
                }
                // pendingSubtitles is cleared after each build, so listSubtitleURL is re-added
                // every time. A rebuilt item holds the URL subtitles plus whatever was queued
                // since the last build.
                if (movies.listSubtitleURL.isNotEmpty()) {
                    movies.listSubtitleURL.forEach {
                        pendingSubtitles.add(it.mediaItemSubtitleConfiguration)
                    }
                }

                if (pendingSubtitles.isNotEmpty()) {
                    builder.h = k0_2.n(pendingSubtitles)
                    pendingSubtitles.clear()
                }
                mediaItem = builder
            }

            val item = mediaItem
            if (item == null) finish() else {
                // Any exception while handing the item to the player ends the activity.
                try {
                    player.k(item.a(), startPosition)
                    player.I()
                } catch (e: Exception) {
                    finish()
                }
            }
        }

        player.Q(true)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            resetUi()
        }
    }

    override fun onResume() {
        super.onResume()
        registerBatteryReceiver()
        resetUi()
        observeInitState()
        hideMenuOption()
        readBrightness()
        // This mirrors onPause: the receiver is re-registered, the collector restarted, and
        // player.Q(true) here pairs with player.Q(false) there.
        player.Q(true)
    }

    override fun onPause() {
        super.onPause()
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver)
            batteryReceiver = null
        }

        val job = collectJob
        if (job != null) {
            job.h(rd.m0_2(job.k(), null, job))
        }
        collectJob = null
        player.Q(false)
    }

    /**
     * Applies the resize mode from view model.
     */
    fun applyResizeMode() {
        // A negative resizeMode leaves the view's current mode unchanged.
        if (playerViewModel.resizeMode > -1) {
            binding.playerView.setResizeMode(playerViewModel.resizeMode)
        }
    }

    fun readBrightness() {
        val settings = (initializer.app as App).settings()
        val value = try {
            // A missing or unparsable value gives -1, and the window's brightness is left as it
            // is.
            settings.read("brightness")?.toFloat() ?: -1f
        } catch (e: Exception) {
            -1f
        }

        if (value >= 0f) {
            try {
                val layoutParams = window.attributes

                if (layoutParams != null) {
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
        // The "on" icon is shown only when a format and a track are both chosen and subtitles are
        // not disabled.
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
        val iconRes: Int
        when (type) {
            0 -> { // Seek feedback
                val duration = player.z()
                // A positive seekPosition means a seek is in progress. Its direction is judged
                // against the current position.
                if (seekPosition > 0) {
                    val isForward = seekPosition > player.u()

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
                    iconRes = R.drawable.ic_baseline_fast_forward_24
                    binding.gestureIcon.setImageResource(iconRes)
                    val position = player.u()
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
                // A negative value stands for automatic brightness.
                if (value < 0) {
                    iconRes = R.drawable.ic_baseline_brightness_auto_24
                    binding.gestureIcon.setImageResource(iconRes)
                    binding.gesturePercen.setText(this@VideoPlayer.getString(R.string.brightness_auto))
                    binding.gestureProgress.setProgress(0)
                } else {
                    iconRes = R.drawable.brightness_level
                    binding.gestureIcon.setImageResource(iconRes)
                    binding.gestureIcon.getDrawable().setLevel(value)
                    binding.gesturePercen.setText(this@VideoPlayer.getString(R.string.brightness_percen, value))
                    binding.gestureProgress.setProgress(value)
                }
            }

            2 -> { // Volume mode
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
        // Milliseconds are cut down to whole seconds. For example, 3,725,000 ms is 3725 s, shown
        // as "1:02:05".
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
        val uid: String? = movies.uid

        if (uid != null) {
            val currentTime: Long = player.u()
            // reset stores 0 instead of the current position.
            playDatabase.savePosition(if (reset) 0L else currentTime, uid)
        }
    }

    /**
     * Lifts the subtitles above the duration bar, or puts them back at the bottom.
     */
    fun setSubtitleBottomMargin(show: Boolean) {
        val subtitleView: View = binding.root.findViewById<SubtitleView>(R.id.exo_subtitles)
        val params = subtitleView.layoutParams as ConstraintLayout.LayoutParams
        if (show) {
            // durationBarHeight is 0 until the bar has been laid out. For example, a 120 px bar
            // lifts subtitles by 145 px.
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
        // Parameters are read and written back under the same lock, trackSelector.c. The
        // invalidation listener fires only when the new parameters differ from the stored ones.
        val parameters: b6.i_2 = synchronized(trackSelector.c) { trackSelector.g }
        val parametersBuilder = b6.h_2(parameters)

        when (type) {
            2 -> {
                // index must be valid for the trackFormats lists of that type, or the lookup
                // throws.
                val videoTrack = trackFormats.listVideo[index] as w_2
                parametersBuilder.b(videoTrack.c.e)
                parametersBuilder.y.put(videoTrack.c, videoTrack)

                videoFormat = trackFormats.listVideoFormat[index] as q0_2

                // A chosen subtitle track is put back into the builder with its on/off state. This
                // keeps a video change from dropping the subtitle choice.
                val currentSubtitle = subtitleTrack
                if (currentSubtitle != null) {
                    if (subtitleDisabled) {
                        parametersBuilder.e(true)
                    } else {
                        parametersBuilder.e(false)
                    }

                    parametersBuilder.b(currentSubtitle.c.e)

                    parametersBuilder.y.put(currentSubtitle.c, currentSubtitle)
                }
            }

            3 -> {
                // An index of -1 only flips subtitleDisabled and the matching parameter. The
                // selected track stays the same.
                if (index == -1) {
                    // Toggle the current subtitle on or off
                    if (subtitleDisabled) {
                        parametersBuilder.e(false)
                        subtitleDisabled = false
                    } else {
                        parametersBuilder.e(true)
                        subtitleDisabled = true
                    }
                } else {
                    applySubtitleStyle()
                    parametersBuilder.e(false)

                    val subtitleTrack = trackFormats.listText[index] as w_2
                    this.subtitleTrack = subtitleTrack
                    parametersBuilder.b(subtitleTrack.c.e)
                    parametersBuilder.y.put(subtitleTrack.c, subtitleTrack)
                    subtitleFormat = trackFormats.listTextFormat[index] as q0_2

                    subtitleDisabled = false

                    val uid = movies.uid
                    if (uid != null) {
                        val timeline = player.w()
                        val currentItem = if (timeline.q()) null else timeline.n(player.s(), player.a).e
                        currentItem?.d?.f?.let { list ->
                            try {
                                if (index < list.size) {
                                    val subConfig = list[index] as f1_2
                                    val subId = subConfig.a.toString()

                                    playDatabase.saveSubtitle(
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

        val newParameters = b6.i_2(parametersBuilder)
        val changed = synchronized(trackSelector.c) {
            val differs = trackSelector.g != newParameters
            trackSelector.g = newParameters
            differs
        }
        if (changed) {
            // This is only logged; the parameters are still applied.
            if (newParameters.L && trackSelector.d == null) {
                n_2.f(
                    "DefaultTrackSelector",
                    "Audio channel count constraints cannot be applied without reference to Context. Build the track selector instance with one of the non-deprecated constructors that take a Context argument."
                )
            }
            val invalidationListener = trackSelector.a
            if (invalidationListener != null) {
                invalidationListener.j.c(10)
            }
        }

        player.Q(true)

        buildMediaInfo()
    }

    /**
     * Builds the media information list and hands it to the view model.
     */
    fun buildMediaInfo() {
        // The list is rebuilt from scratch each time, then handed to the view model.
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
            if (fm.s != -1) mediaInfoList.add(KeyValue().set("Width", fm.s.toString()))
            if (fm.t != -1) mediaInfoList.add(
                KeyValue().set(
                    "Height",
                    fm.t.toString()
                )
            )

            val sampleMimeType = fm.n
            if (sampleMimeType != null) mediaInfoList.add(KeyValue().set("Video Type", sampleMimeType))
            val codecs = fm.k
            if (codecs != null) mediaInfoList.add(
                KeyValue().set(
                    "Video Codec",
                    codecs
                )
            )

            // The rate is truncated, so 29.97 shows as "29/s". Width, height and frame rate of -1
            // are left out.
            if (fm.u > -1) mediaInfoList.add(
                KeyValue().set(
                    "FrameRate",
                    fm.u.toInt().toString() + "/s"
                )
            )
        }

        val textFormat = subtitleFormat
        if (textFormat != null) {
            val language = textFormat.e
            var defaultSubtitleInfo: String
            // A two-letter code is used as a country code. In an English default locale, "de"
            // becomes Locale("", "DE") and displays as "Germany".
            if (!language.isNullOrEmpty() && language.length == 2) {
                defaultSubtitleInfo = Locale("", language.uppercase(Locale.US)).displayName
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
        playerViewModel.mediaInfo = mediaInfoList
        updateSubtitleIcon()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            requestCode == 212 ->
                if (storagePermission.isGranted(requestCode, grantResults)) {
                    val requester = playerViewModel.permissionRequester
                    // permissionRequester must be a StorageFragment here, or the cast throws.
                    if (requester != null) (requester as StorageFragment).onPermissionGranted()
                }
        }
    }
}
