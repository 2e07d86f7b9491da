/*
 * Hosts one of three fragments in frameLayout (a stream URL player, a local video list and a local
 * subtitle list), picks among them by tag, and routes their actions. onCreate builds the binding
 * by hand, creates the AppContainer, the two databases and the scanner, adds the stream URL
 * fragment, may start a scan and set up casting, and then handles an incoming "streamURL" extra.
 * The local lists are read from LocalFileDB using per-list sort and query fields, which the sort
 * menu, the search view and the back button change. While isScanning is set, searching, sorting
 * and list reloads are suppressed. The cast listener is attached in setupCast (from onCreate and
 * onResume) and detached in onPause and onDestroy.
 */
package com.lanmelia.streamcast.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.SQLException
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.loader.content.CursorLoader
import androidx.viewbinding.ViewBindings
import callbacks.CastStateCallback
import callbacks.ResultCallback
import callbacks.UiUpdate
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textview.MaterialTextView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.mediastore.MediaFile
import com.lanmelia.streamcast.model.player.Movies
import container.AppContainer
import databinding.ActivityMainBinding
import db.HiddenFileDB
import db.LocalFileDB
import dialogs.ExitDialog
import fragments.LocalSubtitleFragment
import fragments.LocalVideoFragment
import fragments.StreamUrlFragment
import listeners.AllowAccessListener
import listeners.CancelAccessListener
import listeners.CancelListener
import listeners.ConfirmListener
import listeners.PlayOnCastListener
import listeners.PlayVideoListener
import listeners.PrivacyListener
import listeners.ProcessCallback
import com.lanmelia.streamcast.activity.SearchFocusListener
import listeners.SetLoadingRunnable
import listeners.ShowSettingsListener
import navigation.NavListener
import premium.PremiumChecker
import processing.FileProcessor
import progress.ProgressHelper
import receiver.UpdateReceiver
import scan.MediaScanner
import scan.ResolveListener
import permission.StoragePermission
import tasks.ListCallback
import com.lanmelia.streamcast.activity.VideoCastPlayer
import com.lanmelia.streamcast.activity.VideoPlayer
import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Static helpers that take the activity as an explicit argument, so listener classes can call
     * them.
     */
    companion object {
        /**
         * Starting sort type for both local lists; it is also the index passed to the
         * storage-access dialog listeners.
         */
        const val DEFAULT_INDEX = 0
        /**
         * Hands the file to a new FileProcessor along with the container, the scanner and a
         * ProcessCallback bound to this activity; the processor instance is not kept here.
         */
        fun processFile(act: MainActivity, file: MediaFile) {
            FileProcessor(act.init, act.scanMedia, file, ProcessCallback(act))
        }

        /**
         * Does nothing while a scan runs. Otherwise it stores the type in the sort field of
         * whichever local list is current and reloads that list, and ignores the stream URL
         * fragment. For example, choosing sort_size_desc on the video list sets localVideoSort to
         * 4 and calls loadLocalVideos.
         */
        fun applySortOrder(act: MainActivity, type: Int) {
            if (!act.isScanning) {
                val fragment = act.getCurrentFragment()
                when (fragment?.tag) {
                    "FRAGMENT_LOCAL_SUBTITLE" -> {
                        act.localSubtitleSort = type
                        act.loadLocalSubtitles(fragment as LocalSubtitleFragment)
                    }
                    "FRAGMENT_LOCAL_VIDEO" -> {
                        act.localVideoSort = type
                        act.loadLocalVideos(fragment as LocalVideoFragment)
                    }
                }
            }
        }
    }

    //Data
    lateinit var localFileDB: LocalFileDB
    /**
     * Receives hidden entries from deleteOrHideFile, is passed to MediaScanner, and is emptied in
     * onCreate when storage permission is missing.
     */
    lateinit var localFileHiddenDB: HiddenFileDB
    /**
     * Checked before scanning, before showing the list menu items and before opening file or
     * content stream URIs.
     */
    lateinit var storagePermission: StoragePermission
    /**
     * Scans on demand through scanMediaFiles; onDestroy cancels it.
     */
    lateinit var scanMedia: MediaScanner
    //Screen
    lateinit var binding: ActivityMainBinding
    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * activity starts; its results go to ResultCallback.
     */
    lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Wraps binding.progressLoading, so it can only be created after the binding exists.
     */
    lateinit var progressHelper: ProgressHelper
    /**
     * Shared container handed to the scanner and to every fragment; it must be assigned before any
     * of them is built.
     */
    lateinit var init: AppContainer
    /**
     * Replaced on every onCreateOptionsMenu call, and null until the menu is first created.
     */
    var searchView: SearchView? = null
    /**
     * A null value means no receiver is registered; registerUpdateReceiver and onDestroy both rely
     * on this.
     */
    var updateReceiver: UpdateReceiver? = null
    /**
     * Created once in setupCast, then added to and removed from whatever castContext is current.
     */
    var castStateListener: CastStateListener? = null
    /**
     * Set to null in onPause and onDestroy, so setupCast fetches it again on resume.
     */
    var castContext: CastContext? = null
    //Variable
    var movies: Movies? = null
    /**
     * Set in onCreate when a file or content URI arrives without storage permission. After the
     * permission is granted, onRequestPermissionsResult opens it once and clears it.
     */
    var pendingStreamUrl: String? = null //After get permission
    /**
     * Set by openStreamUri's resolver. When it is non-empty and movies is null, back shows
     * ExitDialog.
     */
    var streamUrl: String? = null //For Back button check
    /**
     * Set only by scanMediaFiles. It is cleared in the scan callback before the list refresh,
     * because refreshFragment returns early while the flag is set.
     */
    var isScanning: Boolean = false
    /**
     * Filter for the video list: set by search, cleared by back, and read by loadLocalVideos.
     */
    var localVideoQuery: String? = null
    var localVideoSort: Int = DEFAULT_INDEX
    /**
     * Filter for the subtitle list, handled the same way as localVideoQuery.
     */
    var localSubtitleQuery: String? = null
    var localSubtitleSort: Int = DEFAULT_INDEX

    /**
     * Returns true only if the search view was expanded and has now been collapsed, so that back
     * consumes just this step.
     */
    fun collapseSearch(): Boolean {
        if (searchView != null && !searchView!!.isIconified) {
            searchView!!.onActionViewCollapsed()
            return true
        }
        return false
    }
    /**
     * Fragments are added rather than replaced, so this returns the most recently added fragment
     * in the container.
     */
    fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.frameLayout)
    }
    /**
     * The action code picks the message: 0 is delete, 1 is rename (shows newName), 2 is hide file
     * (file name) and 3 is hide path (parent folder). Any other code leaves the layout's own text.
     * The positive button passes the action, the file and newName on to ConfirmListener.
     */
    fun showConfirmDialog(file: MediaFile, action: Int, newName: String? = "") {
        val inputFile = File(file.path)
        val confirmView = layoutInflater.inflate(R.layout.dialog_confirm, null, false)
        // The manual binding fails fast with an NPE that names the missing view ID.
        val msgInfo: TextView = ViewBindings.findChildViewById<MaterialTextView>(confirmView, R.id.msgInfo)
            ?: throw NullPointerException(
                "Missing required view with ID: " + confirmView.resources.getResourceName(R.id.msgInfo)
            )
        val confirmRoot = confirmView as ConstraintLayout
        when (action) {
            0 -> msgInfo.text =
                HtmlCompat.fromHtml(
                    getString(R.string.msg_confirm_delete, inputFile.name),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )

            1 -> msgInfo.text =
                HtmlCompat.fromHtml(
                    getString(R.string.msg_confirm_rename, newName),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )

            2 -> msgInfo.text =
                HtmlCompat.fromHtml(
                    getString(R.string.msg_confirm_hide_file, inputFile.name),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )

            3 -> msgInfo.text =
                HtmlCompat.fromHtml(
                    getString(R.string.msg_confirm_hide_path, inputFile.parent),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
        }
        // Only the neutral and positive buttons are set; neutral cancels through CancelListener.
        val appCompatDialog =
            AlertDialog.Builder(this).setView(confirmRoot)
                .setNeutralButton(R.string.cancel, CancelListener)
                .setPositiveButton(R.string.yes, ConfirmListener(action, this, file, newName))
                .create()
        // Window features must be requested before the dialog is shown.
        appCompatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Showing is skipped while the activity finishes, and any exception from show is
        // swallowed, so a failed show leaves no dialog instead of crashing.
        try {
            if (!isFinishing) {
                appCompatDialog.show()
                // AlertDialog buttons exist only after show(), which is why the all-caps styling
                // comes after it.
                val btnNeutral = appCompatDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                if (btnNeutral != null) {
                    btnNeutral.isAllCaps = false
                }
                val btnPositive = appCompatDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                if (btnPositive != null) {
                    btnPositive.isAllCaps = false
                }
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Builds the listener, injects the container, scanner, database and listener before adding the
     * fragment, then adds it with its tag. After the transaction commits, ListCallback runs with
     * the fragment. Each call adds a new instance on top of the container.
     */
    fun addLocalSubtitleFragment() {
        val subtitleListener = object : LocalSubtitleFragment.Listener {
            override fun onFileSelected(file: MediaFile) {
                processFile(this@MainActivity, file)
            }
            override fun onRequestStorage() {
                storagePermission.request(activityResultLauncher)
            }
            override fun onPrivacy() {
                startActivity(
                    Intent(
                        this@MainActivity,
                        PrivacyPolicyPage::class.java
                    )
                )
                // Called right after startActivity so the slide animation applies to this
                // transition.
                overridePendingTransition(
                    R.anim.transit_from_right,
                    R.anim.transit_to_left
                )
            }
            override fun onQueryChanged(fragment: LocalSubtitleFragment) {
                this@MainActivity.loadLocalSubtitles(fragment)
            }
        }
        // The fields are set before the transaction, so they are already present when the
        // fragment's lifecycle callbacks run.
        val subtitleFragment = LocalSubtitleFragment().apply {
            this.init = this@MainActivity.init
            this.scanner = scanMedia
            this.db = localFileDB
            this.listener = subtitleListener
        }
        supportFragmentManager.beginTransaction().add(
                R.id.frameLayout, subtitleFragment,
                "FRAGMENT_LOCAL_SUBTITLE"
            )
            .runOnCommit(ListCallback(this, subtitleFragment, 5))
            .commit()
    }
    /**
     * Same structure as addLocalSubtitleFragment, with the video tag and a different storage
     * request path, described at onRequestStorage.
     */
    fun addLocalVideoFragment() {
        val videoListener = object : LocalVideoFragment.Listener {
            override fun onFileSelected(file: MediaFile) {
                processFile(this@MainActivity, file)
            }
            override fun onRequestStorage() {
                // The request code 212 is what onRequestPermissionsResult checks. The subtitle
                // list asks through the settings launcher instead, whose result goes
                // to ResultCallback.
                storagePermission.request()
            }
            override fun onPrivacy() {
                startActivity(
                    Intent(
                        this@MainActivity,
                        PrivacyPolicyPage::class.java
                    )
                )
                overridePendingTransition(
                    R.anim.transit_from_right,
                    R.anim.transit_to_left
                )
            }
            override fun onQueryChanged(fragment: LocalVideoFragment) {
                this@MainActivity.loadLocalVideos(fragment)
            }
        }
        val videoFragment = LocalVideoFragment().apply {
            this.init = this@MainActivity.init
            this.scanner = scanMedia
            this.db = localFileDB
            this.listener = videoListener
        }
        supportFragmentManager.beginTransaction().add(
            R.id.frameLayout, videoFragment,
            "FRAGMENT_LOCAL_VIDEO"
        )
            .runOnCommit(
                ListCallback(
                    this,
                    videoFragment,
                    6
                )
            )
            .commit()
    }
    /**
     * Adds the player fragment with the activity's current movies; this is the first fragment
     * added in onCreate.
     */
    fun addStreamUrlFragment() {
        val streamListener = object :
            StreamUrlFragment.Listener {
            override fun onFileSelected(url: String) {
                // Title is the file name for local files, else the host (http) or last path segment
                var title: String? = null
                if (url.startsWith("file://")) {
                    val file = File(url.replace("file://", ""))
                    if (file.exists() && file.isFile) {
                        title = file.name
                    }
                } else {
                    val uri: Uri? = Uri.parse(url)
                    val host = uri?.host
                    val scheme = uri?.scheme
                    val lastSegment = uri?.lastPathSegment
                    // Both a host and a scheme are required. An http or https URL gets its host as
                    // the title. A URL with scheme rtsp and path /live/cam gets cam. A URL without
                    // a host gets no title.
                    if (!host.isNullOrEmpty() && !scheme.isNullOrEmpty()) {
                        if (scheme.startsWith("http")) {
                            title = host
                        } else if (!lastSegment.isNullOrEmpty()) {
                            title = lastSegment
                        }
                    }
                }
                // A null title means no play dialog appears and the selection is silently dropped.
                if (title != null) {
                    val movies = Movies()
                    movies.url = url
                    movies.title = title
                    // Neutral plays on cast and positive plays locally; both listeners get the
                    // Movies built above.
                    val playDialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.msg_play_option)
                        .setNeutralButton(R.string.play_on_cast, PlayOnCastListener(this@MainActivity, movies))
                        .setPositiveButton(R.string.play_video, PlayVideoListener(this@MainActivity, movies))
                        .create()
                    playDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    try {
                        if (!this@MainActivity.isFinishing) {
                            playDialog.show()
                            val btnNeutral = playDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                            if (btnNeutral != null) {
                                btnNeutral.isAllCaps = false
                            }
                            val btnPositive = playDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            if (btnPositive != null) {
                                btnPositive.isAllCaps = false
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // Playback starts only after PremiumChecker calls back. StreamUrlCloseListener then
            // calls playMovies with null, so the activity's movies field is used.
            override fun onPlayCast(type: Int) {
                this@MainActivity.init.app.checkPremium(
                    this@MainActivity, true,
                    StreamUrlCloseListener(type)
                )
            }
        }
        val streamUrlFragment = StreamUrlFragment().apply {
            this.init = this@MainActivity.init
            this.movies = this@MainActivity.movies
            this.listener = streamListener
        }
        supportFragmentManager.beginTransaction()
            .add(
                R.id.frameLayout,
                streamUrlFragment,
                "FRAGMENT_STREAM_URL"
            )
            .runOnCommit(ListCallback(this, streamUrlFragment, 7))
            .commit()
    }
    /**
     * Action 0 records the file's absolute path with flag 0 and removes its row. Action 1 is
     * described below. Any other action changes nothing. In every case the current list is
     * reloaded.
     */
    fun deleteOrHideFile(file: MediaFile, action: Int) {
        val inputFile = File(file.path)
        when (action) {
            0 -> {
                localFileHiddenDB.add(inputFile.absolutePath, 0)
                localFileDB.removeFile(file)
            }
            1 -> {
                // Action 1 records the parent directory with flag 1 and deletes every row whose
                // path lies under it. For example, parent "/sdcard/Movies" removes
                // "/sdcard/Movies/a.mp4" and "/sdcard/Movies/sub/b.mp4".
                localFileHiddenDB.add(inputFile.parent!!, 1)
                val parentPath = inputFile.parent!!
                // A failing delete is swallowed, so the rows stay listed even though the folder is
                // recorded as hidden.
                try {
                    localFileDB.writableDatabase.execSQL(
                        "DELETE FROM local_file WHERE path LIKE ? ESCAPE '\\'",
                        arrayOf<Any>(LocalFileDB.folderPattern(parentPath))
                    )
                } catch (e: SQLException) {
                }
            }
        }
        // Type 1 reloads the current local list from the database so that removed rows disappear.
        performSortAction(1)
    }
    /**
     * Resolves a stream URI to a playable string. http passes through unchanged. file must exist
     * on disk. content tries the _data column first and then the /external_files mapping. If none
     * of these resolves it, the URI falls through to a MediaStore lookup by display name.
     */
    fun openStreamUri(streamUri: String) {
        val uri = Uri.parse(streamUri)
        // Records streamUrl for any resolved path, but only loads it when the stream URL fragment
        // is current. If that fragment has no controller, it is re-added instead.
        val resolveListener = object : ResolveListener {
            override fun onResolved(path: String?) {
                if (path != null) {
                    streamUrl = path
                    val fragment = getCurrentFragment()
                    fragment?.let { frg ->
                        when (frg.tag) {
                            "FRAGMENT_STREAM_URL" -> {
                                val streamUrlFragment = frg as StreamUrlFragment
                                if (streamUrlFragment.controller == null) {
                                    addStreamUrlFragment()
                                } else {
                                    streamUrlFragment.url = path
                                    streamUrlFragment.currentMovies = null
                                    streamUrlFragment.load()
                                }
                            }
                        }
                    }
                }
            }
        }
        // A URI with no scheme skips directly to the display-name lookup at the end.
        val scheme: String? = uri.scheme
        if (scheme != null) {
            when {
                scheme.startsWith("http") -> {
                    resolveListener.onResolved(uri.toString())
                    return
                }
                scheme.startsWith("file") -> {
                    // URIs under /Android/data are dropped with no fallback lookup.
                    if (uri.toString().contains("/Android/data")) return
                    var fileExists = false
                    try {
                        // A missing path or an IO error counts as "does not exist", and the URI
                        // then falls through to the display-name lookup.
                        fileExists = File(uri.path!!).exists()
                    } catch (e: Exception) {
                    }
                    if (fileExists) {
                        val p = uri.toString()
                        resolveListener.onResolved( if (p.startsWith("file://")) p else "file://$p")
                        return
                    }
                }
                scheme.startsWith("content") -> {
                    if (uri.path != null && uri.path!!.contains("/Android/data")) return
                    var filePath: String? = null
                    contentResolver.query(uri, null, null, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // getColumnIndex returns -1 when the provider has no _data column, and
                            // an empty string then skips the existence check.
                            val dataIndex = cursor.getColumnIndex("_data")
                            val rawPath = if (dataIndex != -1) cursor.getString(dataIndex).orEmpty() else ""
                            if (rawPath.isNotEmpty()) {
                                var exists = false
                                try {
                                    exists = File(rawPath).exists()
                                } catch (e: Exception) {
                                }
                                if (exists) {
                                    filePath = rawPath
                                }
                            }
                        }
                    }
                    if (filePath != null) {
                        val p = filePath!!
                        resolveListener.onResolved(if (p.startsWith("file://")) p else "file://$p")
                        return
                    }
                    // Maps a provider path onto external storage. For example,
                    // /external_files/Movies/a.mp4 with storage root /storage/emulated/0 becomes
                    // /storage/emulated/0/Movies/a.mp4, which is used only if it exists.
                    val sdCard = Environment.getExternalStorageDirectory()?.path
                    if (sdCard != null && uri.path != null && uri.path!!.startsWith("/external_files")) {
                        val candidate = uri.path!!.replace("/external_files", sdCard)
                        var exists = false
                        try {
                            exists = File(candidate).exists()
                        } catch (e: Exception) {
                        }
                        if (exists) {
                            filePath = candidate
                        }
                    }
                    if (filePath != null) {
                        val p = filePath!!
                        resolveListener.onResolved(if (p.startsWith("file://")) p else "file://$p")
                        return
                    }
                }
            }
        }
        // Last resort: reads the display name, then asynchronously asks MediaStore's external
        // files table for the _data of rows with that name. ResultCallback passes the result to
        // resolveListener, so nothing happens if the name is missing.
        contentResolver.query(uri, null, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex("_display_name")
                if (nameIndex >= 0) {
                    val displayName = it.getString(nameIndex)
                    if (displayName != null) {
                        val cursorLoaderListener =
                            CursorLoader(
                                this,
                                MediaStore.Files.getContentUri("external"),
                                arrayOf("_data"),
                                "_display_name = ?",
                                arrayOf(displayName),
                                null
                            )
                        cursorLoaderListener.registerListener(
                            0,
                            ResultCallback(
                                resolveListener,
                                8
                            )
                        )
                        cursorLoaderListener.startLoading()
                    }
                }
            }
        }
    }
    /**
     * Serializes the given movies, or this.movies when it is null, and starts VideoPlayer for type
     * 0 or VideoCastPlayer for type 1. Other types do nothing. The JSON travels in the "movies"
     * extra.
     */
    fun playMovies(type: Int, movies: Movies?) {
        val json =
            (if (movies != null) init.gson.toJson(movies) else null) ?: init.gson.toJson(this.movies)
        when (type) {
            0 -> {
                val p = Intent(this, VideoPlayer::class.java)
                p.putExtra("movies", json)
                startActivity(p)
                overridePendingTransition(R.anim.transit_from_right, R.anim.transit_to_left)
            }
            1 -> {
                val p = Intent(this, VideoCastPlayer::class.java)
                p.putExtra("movies", json)
                startActivity(p)
                overridePendingTransition(R.anim.transit_from_right, R.anim.transit_to_left)
            }
        }
    }
    /**
     * The flag is set and the menu is invalidated first, so search, sort and refresh are hidden
     * and the loading indicator and toast appear. On completion the flag is cleared before saving
     * and refreshing, because refreshFragment ignores calls while it is set.
     */
    fun scanMediaFiles() {
        isScanning = true
        invalidateOptionsMenu()
        updateLoadingState(null)
        scanMedia.scan(object : MediaScanner.Callback {
            override fun onScanned(mediaFiles: List<MediaFile>) {
                isScanning = false
                localFileDB.save(mediaFiles)
                updateLoadingState(null)
                refreshFragment(null)
                invalidateOptionsMenu()
            }
        })
    }
    /**
     * The null guard lets both onCreate and onResume call this without registering twice. The
     * receiver listens for the "update" action and reloads the current list on each update; the
     * other callbacks are empty.
     */
    fun registerUpdateReceiver() {
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver(object : UpdateReceiver.Callback{
                override fun onUpdate() {
                    performSortAction(1)
                }
                override fun onStarted() {}
                override fun onProgress(value: Int) {}
                override fun onCompleted() {}
                override fun onCancelled() {}
                override fun onFailed() {}
            })
            val intentFilter = IntentFilter().apply {
                addAction("update")
            }
            registerReceiver(updateReceiver, intentFilter)
        }
    }
    /**
     * Reuses an existing castContext; otherwise it takes one from the app's cast manager,
     * initializing the manager first if it has no context. A missing cast manager leaves
     * castContext null, and then no listener is added. The listener is created once and added on
     * every call.
     */
    fun setupCast() {
        if (castContext == null) {
            var context: CastContext? = null
            val castManager = init.app.castManager
            if (castManager != null) {
                if (castManager.castContext == null) {
                    castManager.init()
                }
                context = castManager.castContext
            }
            castContext = context
        }
        if (castStateListener == null) {
            castStateListener = CastStateCallback(this, 6)
        }
        castContext?.addCastStateListener(castStateListener!!)
    }

    /**
     * On a local list, back first collapses an expanded search, then clears an active query and
     * reloads. For example, with query "cat" and search collapsed, the first back clears the query
     * and the next back leaves. After that, back proceeds when movies is set, shows ExitDialog
     * when only streamUrl is set, and otherwise proceeds.
     */
    override fun onBackPressed() {
        getCurrentFragment()?.let { fragment ->
            when (fragment.tag) {
                "FRAGMENT_LOCAL_VIDEO" -> {
                    if (collapseSearch()) return
                    if (!localVideoQuery.isNullOrEmpty()) {
                        localVideoQuery = null
                        refreshFragment(fragment)
                        return
                    }
                }
                "FRAGMENT_LOCAL_SUBTITLE" -> {
                    if (collapseSearch()) return
                    if (!localSubtitleQuery.isNullOrEmpty()) {
                        localSubtitleQuery = null
                        refreshFragment(fragment)
                        return
                    }
                }
            }
        }
        when {
            movies != null -> super.onBackPressed()
            !streamUrl.isNullOrEmpty() -> ExitDialog(this)
            else -> super.onBackPressed()
        }
    }
    /**
     * Order matters: the launcher is registered first, then the binding, the container, the
     * databases and the scanner, and only then the fragments and scanning, which depend on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ResultCallback(this, 9)
        )
        val mainView = layoutInflater.inflate(R.layout.activity_main, null, false)
        val adView = ViewBindings.findChildViewById<RelativeLayout>(mainView, R.id.adView)
            ?: throw NullPointerException(
                "Missing required view with ID: " + mainView.resources.getResourceName(R.id.adView)
            )
        val appbarLayout = ViewBindings.findChildViewById<AppBarLayout>(mainView, R.id.appbarLayout)
            ?: throw NullPointerException(
                "Missing required view with ID: " + mainView.resources.getResourceName(R.id.appbarLayout)
            )
        val btnNavigation = ViewBindings.findChildViewById<BottomNavigationView>(mainView, R.id.btnNavigation)
            ?: throw NullPointerException(
                "Missing required view with ID: " + mainView.resources.getResourceName(R.id.btnNavigation)
            )
        val frameLayout = ViewBindings.findChildViewById<FragmentContainerView>(mainView, R.id.frameLayout)
            ?: throw NullPointerException(
                "Missing required view with ID: " + mainView.resources.getResourceName(R.id.frameLayout)
            )
        val progressLoading = ViewBindings.findChildViewById<CircularProgressIndicator>(mainView, R.id.progressLoading)
            ?: throw NullPointerException(
                "Missing required view with ID: " + mainView.resources.getResourceName(R.id.progressLoading)
            )
        val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(mainView, R.id.toolbar)
            ?: throw NullPointerException(
                "Missing required view with ID: " + mainView.resources.getResourceName(R.id.toolbar)
            )
        // The root of activity_main is expected to be a ConstraintLayout; any other root throws a
        // ClassCastException here.
        val mainRoot = mainView as ConstraintLayout
        binding = ActivityMainBinding(mainRoot, adView, appbarLayout, btnNavigation, frameLayout, progressLoading, toolbar)
        setContentView(mainRoot)
        setSupportActionBar(binding.toolbar)
        val app = application as App
        // init must exist before MediaScanner and the fragments, which take it.
        init = AppContainer(this, app)
        // The update checker is optional and is attached only if the ad manager provides one.
        app.adManager.updateChecker?.attach(this)
        init.app.adManager.observe(this)
        storagePermission = StoragePermission(this)
        localFileDB = LocalFileDB(this)
        localFileHiddenDB = HiddenFileDB(this)
        // The scanner receives the hidden-file database, which is why HiddenFileDB is created
        // before it.
        scanMedia = MediaScanner(init, localFileHiddenDB)
        progressHelper = ProgressHelper(binding.progressLoading)
        init.app.adManager.loadBanner(this, binding.adView, false)
        // Restores a Movies passed back as JSON in the "movies" extra; JSON that parses to null
        // leaves movies unchanged.
        if (intent != null) {
            val oldMovie = intent.getStringExtra("movies")
            if (oldMovie != null) {
                val m: Movies? = init.gson.fromJson(oldMovie, Movies::class.java)
                if (m != null) movies = m
            }
        }
        // The stream URL fragment is always added first, so it is the one shown on start.
        addFragmentByTag("FRAGMENT_STREAM_URL")
        binding.btnNavigation.setOnItemSelectedListener(NavListener(this, 8))
        registerUpdateReceiver()
        // Without permission, both tables are wiped, so the local lists and menu start empty. A
        // later launch with permission then sees count 0 and scans again.
        if (!storagePermission.hasPermission()) {
            if (localFileDB.count() > 0) {
                try {
                    localFileDB.writableDatabase.execSQL("DELETE FROM local_file")
                } catch (e: Exception) {
                }
            }
            if (localFileHiddenDB.count() > 0) {
                try {
                    localFileHiddenDB.writableDatabase.execSQL("DELETE FROM local_file_hiden")
                } catch (e: Exception) {
                }
            }
        }
        // A scan starts automatically only if the scanner reports an active scan, permission is
        // held, and the file table is empty.
        if (scanMedia.activeScan() != null && storagePermission.hasPermission()) {
            if (localFileDB.count() == 0) {
                scanMediaFiles()
            }
        }
        setupCast()
        if (intent != null) {
            val streamTxt = intent.getStringExtra("streamURL")
            if (streamTxt != null) {
                // If file/content URI and no storage permission, show the access dialog
                if (streamTxt.startsWith("file") || streamTxt.startsWith("content")) {
                    if (!storagePermission.hasPermission()) {
                        pendingStreamUrl = streamTxt
                        // msgBottom and msgTop are looked up only to check that they exist;
                        // msgPath shows the pending URL.
                        val accessView = layoutInflater.inflate(R.layout.dialog_access_storage, null, false)
                        ViewBindings.findChildViewById<MaterialTextView>(accessView, R.id.msgBottom)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + accessView.resources.getResourceName(R.id.msgBottom)
                            )
                        val msgPath: TextView = ViewBindings.findChildViewById<MaterialTextView>(accessView, R.id.msgPath)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + accessView.resources.getResourceName(R.id.msgPath)
                            )
                        ViewBindings.findChildViewById<MaterialTextView>(accessView, R.id.msgTop)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + accessView.resources.getResourceName(R.id.msgTop)
                            )
                        val accessRoot = accessView as ConstraintLayout
                        pendingStreamUrl?.let { url ->
                            msgPath.text = url
                        }
                        val accessDialog = AlertDialog.Builder(this)
                            .setView(accessRoot)
                            .setNeutralButton(R.string.cancel, CancelAccessListener(this, DEFAULT_INDEX))
                            .setNegativeButton(R.string.privacy, PrivacyListener)
                            .setPositiveButton(R.string.allow, AllowAccessListener(this, DEFAULT_INDEX))
                            .create()
                        accessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        try {
                            if (!isFinishing) {
                                accessDialog.show()
                                // Replacing the negative button's click handler after show means
                                // the privacy button opens ShowSettingsListener instead of
                                // PrivacyListener, and the dialog is not dismissed automatically.
                                val btnNegative = accessDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                if (btnNegative != null) {
                                    btnNegative.setOnClickListener(ShowSettingsListener(this, DEFAULT_INDEX))
                                }
                            }
                        } catch (e: Exception) {
                        }
                        // Opening is deferred; onRequestPermissionsResult picks up
                        // pendingStreamUrl after a grant.
                        return
                    }
                }
                // Reached for http and other non-file URIs, or when storage permission is already
                // held.
                openStreamUri(streamTxt)
            }
        }
    }
    /**
     * Item visibility depends on the current fragment's tag. The player shows close only when
     * movies is set, and resume cast only when a cast context exists, devices are available and
     * the last cast has movies. The local lists show search, refresh and sort only when not
     * scanning, with a non-empty table and storage permission. With no fragment, the menu's
     * defaults stay.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val itemClose = menu.findItem(R.id.close)
        val itemResumeCast = menu.findItem(R.id.resumeCast)
        val itemSearch = menu.findItem(R.id.search)
        val itemSorts = menu.findItem(R.id.sortOrder)
        val itemRefresh = menu.findItem(R.id.refresh)

        getCurrentFragment()?.let { fragment ->
            when (fragment.tag) {
                "FRAGMENT_STREAM_URL" -> {
                    itemClose.isVisible = movies != null
                    itemResumeCast.isVisible = false
                    val currentCastContext = castContext
                    if (currentCastContext != null && currentCastContext.castState != CastState.NO_DEVICES_AVAILABLE) {
                        if (init.app.mediaStore.loadLastCast()?.movies != null) {
                            itemResumeCast.isVisible = true
                        }
                    }
                    itemSearch.isVisible = false
                    itemRefresh.isVisible = false
                    itemSorts.isVisible = false
                }
                "FRAGMENT_LOCAL_SUBTITLE", "FRAGMENT_LOCAL_VIDEO" -> {
                    itemClose.isVisible = false
                    itemResumeCast.isVisible = false
                    if (isScanning) {
                        itemSearch.isVisible = false
                        itemRefresh.isVisible = false
                        itemSorts.isVisible = false
                    } else {
                        if (localFileDB.count() > 0) {
                            if (storagePermission.hasPermission()) {
                                itemSearch.isVisible = true
                                itemRefresh.isVisible = true
                                itemSorts.isVisible = true
                            } else {
                                itemSearch.isVisible = false
                                itemRefresh.isVisible = false
                                itemSorts.isVisible = false
                            }
                        } else {
                            itemSearch.isVisible = false
                            itemRefresh.isVisible = false
                            itemSorts.isVisible = false
                        }
                    }
                }
            }
        }
        // Runs on every menu rebuild, so the search listeners are attached again each time the
        // menu is invalidated.
        searchView = itemSearch.actionView as SearchView
        searchView?.apply {
            setIconifiedByDefault(true)
            this.queryHint = getString(R.string.find_here)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // The query is stored only when not scanning and the table has rows. Focus is
                // always cleared and the view collapsed, and true marks the submit as handled.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    if (!isScanning) {
                        if (localFileDB.count() > 0) {
                            getCurrentFragment()?.let { fragment ->
                                when (fragment.tag) {
                                    "FRAGMENT_LOCAL_VIDEO" -> {
                                        localVideoQuery = query
                                        refreshFragment(fragment)
                                    }
                                    "FRAGMENT_LOCAL_SUBTITLE" -> {
                                        localSubtitleQuery = query
                                        refreshFragment(fragment)
                                    }
                                }
                            }
                        }
                    }
                    searchView?.clearFocus()
                    searchView?.onActionViewCollapsed()
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    if (isScanning) return false
                    if (localFileDB.count() == 0) return false
                    // Changes are applied only while the field has focus. Submit clears focus
                    // before collapsing, so the empty text set on collapse is not taken as a new
                    // query.
                    if (searchView != null && searchView!!.hasFocus() && newText != null) {
                        getCurrentFragment()?.let { fragment ->
                            when (fragment.tag) {
                                "FRAGMENT_LOCAL_VIDEO" -> {
                                    localVideoQuery = newText
                                    refreshFragment(fragment)
                                }
                                "FRAGMENT_LOCAL_SUBTITLE" -> {
                                    localSubtitleQuery = newText
                                    refreshFragment(fragment)
                                }
                            }
                        }
                    }
                    return false
                }
            })
            setOnQueryTextFocusChangeListener(SearchFocusListener(this@MainActivity))
        }
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Releases what onCreate and onResume set up: the receiver, any running scan, and the cast
     * listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver)
            updateReceiver = null
        }
        scanMedia.cancel()
        if (castStateListener != null) {
            castContext?.removeCastStateListener(castStateListener!!)
        }
        castContext = null
    }
    /**
     * Every item is routed through the premium check, and its action runs only in onClose. The
     * method returns the superclass result right away, without waiting for that callback.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        init.app.checkPremium(this, false, object : PremiumChecker.OnCloseListener {
            override fun onClose() {
                when (item.itemId) {
                    // Clears movies and reloads the player fragment with no movies. If the
                    // fragment has no controller, it is re-added and the method returns before the
                    // menu is invalidated.
                    R.id.close -> {
                        movies = null
                        getCurrentFragment()?.let { fragment ->
                            when (fragment.tag) {
                                "FRAGMENT_STREAM_URL" -> {
                                    val streamUrlFragment = fragment as StreamUrlFragment
                                    if (streamUrlFragment.controller == null) {
                                        addStreamUrlFragment()
                                        return
                                    }
                                    streamUrlFragment.currentMovies = movies
                                    streamUrlFragment.load()
                                }
                            }
                        }
                        invalidateOptionsMenu()
                    }
                    // Sort menu items map to types 1 through 4 and date to 0, matching
                    // getSortLabel.
                    R.id.sort_name_az -> applySortOrder(
                        this@MainActivity,
                        1
                    )

                    R.id.sort_name_za -> applySortOrder(
                        this@MainActivity,
                        2
                    )

                    R.id.sort_size_asc -> applySortOrder(
                        this@MainActivity,
                        3
                    )

                    R.id.sort_size_desc -> applySortOrder(
                        this@MainActivity,
                        4
                    )

                    R.id.sort_date -> applySortOrder(this@MainActivity, 0)
                    R.id.resumeCast -> {
                        val movies = init.app.mediaStore.loadLastCast()?.movies
                        if (movies != null) {
                            playMovies(1, movies)
                        }
                    }
                    // Type 2 cancels the current list's sort helper before the new scan starts.
                    R.id.refresh -> {
                        performSortAction(2)
                        scanMediaFiles()
                    }
                }
            }
        })
        return super.onOptionsItemSelected(item)
    }

    /**
     * Detaches the listener and drops the context; onResume calls setupCast, which fetches both
     * again.
     */
    override fun onPause() {
        super.onPause()
        if (castStateListener != null) {
            castContext?.removeCastStateListener(castStateListener!!)
        }
        castContext = null
    }
    /**
     * Only request code 212 is handled. On a grant, the current list is refreshed, a scan starts,
     * and a pending stream URL is opened once and then cleared.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 212) {
            // Denied when the result is empty (an interrupted request) or holds a denied permission
            val denied = grantResults.isEmpty() ||
                    grantResults.any { it == PackageManager.PERMISSION_DENIED }

            if (!denied) {
                performSortAction(3)
                scanMediaFiles()
                pendingStreamUrl?.let { url ->
                    openStreamUri(url)
                    pendingStreamUrl = null
                }
            }
        }
    }
    /**
     * Re-registers the receiver (a no-op while one is registered) and re-attaches casting after
     * onPause dropped it.
     */
    override fun onResume() {
        super.onResume()
        registerUpdateReceiver()
        setupCast()
    }
    //============================================================================================//
    inner class StreamUrlCloseListener(private val type: Int) : PremiumChecker.OnCloseListener {
        /**
         * Passes null, so playMovies plays the activity's own movies.
         */
        override fun onClose() {
            playMovies(type, null)
        }
    }
    //============================================================================================//
    fun addFragmentByTag(tag: String) {
        // Unknown tags are ignored.
        when (tag) {
            "FRAGMENT_STREAM_URL" -> addStreamUrlFragment()
            "FRAGMENT_LOCAL_VIDEO" -> addLocalVideoFragment()
            "FRAGMENT_LOCAL_SUBTITLE" -> addLocalSubtitleFragment()
        }
    }
    /**
     * Does nothing while scanning. It falls back to the current fragment, re-adds a local list
     * whose dataSource is null, and otherwise reloads the list and updates its UI. The stream URL
     * fragment is left alone.
     */
    fun refreshFragment(targetFragment: Fragment?) {
        if (isScanning) {
            return
        }
        val fragment = targetFragment ?: getCurrentFragment()
        fragment?.let { frg ->
            when (frg.tag) {
                "FRAGMENT_LOCAL_SUBTITLE" -> {
                    val subtitleFragment = frg as LocalSubtitleFragment
                    if (subtitleFragment.dataSource == null) {
                        addLocalSubtitleFragment()
                        return
                    }
                    loadLocalSubtitles(subtitleFragment)
                    updateFragmentUi(subtitleFragment)
                }
                "FRAGMENT_LOCAL_VIDEO" -> {
                    val videoFragment = frg as LocalVideoFragment
                    if (videoFragment.dataSource == null) {
                        addLocalVideoFragment()
                        return
                    }
                    loadLocalVideos(videoFragment)
                    updateFragmentUi(videoFragment)
                }
            }
        }
    }
    /**
     * Shows the loading state and a toast only on a local list during a scan; other fragments get
     * loading off. With no fragment, or a fragment without a tag, nothing changes.
     */
    fun updateLoadingState(fragment: Fragment?) {
        val fr = fragment ?: getCurrentFragment()
        if (fr != null) {
            val tag = fr.tag
            if (tag != null) {
                when (tag) {
                    "FRAGMENT_LOCAL_SUBTITLE", "FRAGMENT_LOCAL_VIDEO" -> {
                        if (isScanning) {
                            setLoading(true)
                            Toast.makeText(
                                this@MainActivity,
                                getString(R.string.scan_media_onprogress),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            setLoading(false)
                        }
                    }
                    else -> {
                        //Not Local File
                        setLoading(false)
                    }
                }
            }
        }
    }
    /**
     * Posts UiUpdate for the fragment to the UI thread.
     */
    fun updateFragmentUi(fragment: Fragment) {
        runOnUiThread(UiUpdate(fragment, this, 5))
    }
    /**
     * Posts the change to the UI thread, so it is safe to call from scan callbacks.
     */
    fun setLoading(type: Boolean) {
        runOnUiThread(
            SetLoadingRunnable(type, this)
        )
    }
    /**
     * Any unknown type yields an empty string.
     */
    fun getSortLabel(type: Int): String {
        return when (type) {
            1 -> getString(R.string.sort_name_az)
            2 -> getString(R.string.sort_name_za)
            3 -> getString(R.string.sort_size_asc)
            4 -> getString(R.string.sort_size_desc)
            0 -> getString(R.string.sort_date)
            else -> ""
        }
    }
    /**
     * A list whose dataSource is null is re-added instead. Type values other than 1 to 3, and the
     * stream URL fragment, are ignored.
     */
    fun performSortAction(type: Int) {
        val fragment = getCurrentFragment()
        if (fragment != null) {
            // 1 reloads the list, 2 cancels the fragment's sort helper, 3 refreshes the fragment
            when (fragment.tag) {
                "FRAGMENT_LOCAL_SUBTITLE" -> {
                    val subtitleFragment = fragment as LocalSubtitleFragment
                    if (subtitleFragment.dataSource == null) {
                        addLocalSubtitleFragment()
                        return
                    }
                    if (type == 1) {
                        loadLocalSubtitles(subtitleFragment)
                    } else if (type == 2) {
                        if (subtitleFragment.sortHelper != null) {
                            subtitleFragment.sortHelper!!.cancel()
                        }
                    } else if (type == 3) {
                        subtitleFragment.refresh()
                    }
                }
                "FRAGMENT_LOCAL_VIDEO" -> {
                    val videoFragment = fragment as LocalVideoFragment
                    if (videoFragment.dataSource == null) {
                        addLocalVideoFragment()
                        return
                    }
                    if (type == 1) {
                        loadLocalVideos(videoFragment)
                    } else if (type == 2) {
                        if (videoFragment.sortHelper != null) {
                            videoFragment.sortHelper!!.cancel()
                        }
                    } else if (type == 3) {
                        videoFragment.refresh()
                    }
                }
            }
        }
    }
    /**
     * Queries subtitles (category 1) with the current sort and query on the calling thread, then
     * posts the list to the fragment. If the fragment's init or activity is null, the result is
     * dropped.
     */
    fun loadLocalSubtitles(fragment: LocalSubtitleFragment) {
        val list = localFileDB.getFiles(
            1, localSubtitleSort, localSubtitleQuery
        )
        fragment.init?.activity?.runOnUiThread(
            ListCallback(fragment, list, 9)
        )
    }
    /**
     * Same as loadLocalSubtitles, with category 0 and the video sort and query.
     */
    fun loadLocalVideos(fragment: LocalVideoFragment) {
        val list = localFileDB.getFiles(
            0, localVideoSort, localVideoQuery
        )
        fragment.init?.activity?.runOnUiThread(
            ListCallback(fragment, list, 10)
        )
    }
}
