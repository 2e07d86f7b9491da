/*
 * Lists locally stored video files from a cached database and lets the user search, sort, hide or
 * delete entries, rescanning storage when asked or needed. onCreate builds the view binding by
 * hand, loads ads, creates the permission helper, both databases, the scanner and the adapter,
 * then either clears the cached data and asks for permission or starts a scan. Scans run through
 * MediaScanner and report to ScanResultCallback, while the scanning flag blocks overlapping scans
 * and hides the search item. refreshItems and refreshList reload the adapter from LocalFileDB
 * using whatever sortOrder and query hold at call time.
 */
package com.lanmelia.streamcast.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textview.MaterialTextView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.adapter.MediaFileAdapter
import db.HiddenFileDB
import db.LocalFileDB
import com.lanmelia.streamcast.databinding.ActivityLocalVideosBinding
import com.lanmelia.streamcast.databinding.ConfirmDialogBinding
import com.lanmelia.streamcast.model.mediastore.MediaFile
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.utility.StorageDirectoryProvider
import permission.StoragePermission
import java.io.File

class LocalVideos : AppCompatActivity() {

    lateinit var binding: ActivityLocalVideosBinding

    /**
     * Every lateinit field here is assigned in onCreate before the permission check, so later
     * callbacks such as onDestroy can use them even when onCreate returns early.
     */
    lateinit var init: container.AppContainer
    lateinit var storagePermission: StoragePermission
    lateinit var localFileDB: LocalFileDB
    lateinit var localFileHidenDB: HiddenFileDB
    lateinit var loading: progress.ProgressHelper
    lateinit var scanMedia: scan.MediaScanner
    lateinit var adapter: MediaFileAdapter

    var searchView: SearchView? = null
    /**
     * Set by startScan and by the rescan branch in onCreate. startScan ignores calls while it is
     * true, and onCreateOptionsMenu hides the search item while it is true.
     */
    var scanning: Boolean = false
    /**
     * Used both as the sort argument to getFiles and as an index into sortOptions, so it must stay
     * within 0..4; for example, 2 shows "Sort by : Name Z-A".
     */
    var sortOrder: Int = DEFAULT_FLAG
    /**
     * Passed unchanged to getFiles on every reload, including when it is null.
     */
    var query: String? = null
    /**
     * Label order must match the sortOrder values, because refreshList picks the label by index.
     */
    val sortOptions = arrayListOf(
        "Latest Date",
        "Name A-Z", "Name Z-A",
        "Smallest Size", "Biggest Size"
    )

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // This sits in onCreate because activity result callbacks must be registered before the
        // activity reaches the STARTED state.
        registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            callbacks.ResultCallback(this, 25)
        )

        // Inflating with no parent and attachToRoot false returns the layout root itself, which
        // setContentView attaches later.
        val view = layoutInflater.inflate(R.layout.local_videos, null as ViewGroup?, false)

        // Reports the first view id that is missing from the inflated layout
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        // Each required child is looked up by id, and a missing one aborts onCreate through
        // missingView with the resource name in the message. The app bar is only checked for
        // presence and is not passed into the binding.
        val adView = androidx.viewbinding.ViewBindings.findChildViewById<RelativeLayout>(view, R.id.adView)
            ?: missingView(R.id.adView)
        if (androidx.viewbinding.ViewBindings.findChildViewById<AppBarLayout>(view, R.id.appbarLayout) == null) {
            missingView(R.id.appbarLayout)
        }
        val btnRescan = androidx.viewbinding.ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnRescan)
            ?: missingView(R.id.btnRescan)
        val layoutTop = androidx.viewbinding.ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.layoutTop)
            ?: missingView(R.id.layoutTop)
        val progressCircular =
            androidx.viewbinding.ViewBindings.findChildViewById<CircularProgressIndicator>(view, R.id.progressCircular)
                ?: missingView(R.id.progressCircular)
        val recyclerView = androidx.viewbinding.ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerView)
            ?: missingView(R.id.recyclerView)
        val toolbar = androidx.viewbinding.ViewBindings.findChildViewById<MaterialToolbar>(view, R.id.toolbar)
            ?: missingView(R.id.toolbar)
        val tvSortOrder = androidx.viewbinding.ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvSortOrder)
            ?: missingView(R.id.tvSortOrder)

        // The root is cast to ConstraintLayout, so a layout whose root has another type throws
        // ClassCastException here.
        binding = ActivityLocalVideosBinding(
            view as ConstraintLayout,
            adView,
            btnRescan,
            layoutTop,
            progressCircular,
            recyclerView,
            toolbar,
            tvSortOrder,
            1
        )

        setContentView(view)
        // The toolbar must be set as the action bar before supportActionBar is read. The Up arrow
        // then arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(binding.toolbar)
        val supportActionBar = supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The container must exist before the scanner and adapter are built, because both take it.
        init = container.AppContainer(
            this,
            application as App
        )
        init.app.adManager.loadBanner(this, binding.adView)
        init.app.adManager.loadInterstitial(this, null)

        storagePermission = StoragePermission(this)
        localFileDB = LocalFileDB(this)
        localFileHidenDB = HiddenFileDB(this)
        loading = progress.ProgressHelper(binding.progressCircular)
        scanMedia = scan.MediaScanner(init, localFileHidenDB)
        adapter = MediaFileAdapter(init, FileItemListener(this))
        binding.recyclerView.apply {
            adapter = this@LocalVideos.adapter
            // A span count of 1 lays the grid out as a single column.
            layoutManager = GridLayoutManager(this@LocalVideos, 1)
        }
        binding.btnRescan.setOnClickListener(ViewClickListener(this, 0))
        binding.tvSortOrder.setOnClickListener(ViewClickListener(this, 1))
        // Without storage permission, every cached file row and every hidden entry is cleared. The
        // early return comes after the rescan and sort buttons get their click listeners.
        if (!storagePermission.hasPermission()) {
            // The delete runs only when rows exist, and any exception it throws is dropped, so the
            // hidden list is still cleared and permission is still requested.
            if (localFileDB.count() > 0) {
                try {
                    localFileDB.getWritableDatabase().execSQL("DELETE FROM local_file")
                } catch (e: Exception) {
                }
            }
            localFileHidenDB.clear()
            // The answer arrives in onRequestPermissionsResult, which starts a scan when the
            // permission is granted.
            storagePermission.request()
            return
        } else {

            // When activeScan() returns null, this block loads no rows.
            if (scanMedia.activeScan() != null) {
                // An empty cache triggers a full scan through startScan. Otherwise this branch
                // repeats startScan's UI reset without the toast. It launches a new job only when
                // no scan job is stored, so a stored job is reused.
                if (localFileDB.count() == 0) {
                    startScan()
                } else if (!scanning) {
                    loading.show()
                    scanning = true
                    adapter.clearItems()
                    binding.layoutTop.visibility = View.GONE
                    invalidateOptionsMenu()
                    val scanResultCallback = ScanResultCallback(this, 0)
                    // If no storage directory is returned, the callback receives an empty list and
                    // no scan job is created.
                    val file = StorageDirectoryProvider(
                        scanMedia.init
                    ).getDirectory()
                    if (file != null) {
                        if (scanMedia.job == null) {
                            scanMedia.job = scanMedia.scanDirectory(file, scanResultCallback)
                            scanMedia.job!!.start()
                        }
                    } else {
                        scanResultCallback.onScanned(arrayListOf<MediaFile>())
                    }
                }
            }
        }
    }

    /**
     * Because startScan calls invalidateOptionsMenu, this runs again at scan start and rebuilds a
     * fresh SearchView, replacing the one held in searchView.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_view, menu)
        val findItem = menu.findItem(R.id.search)
        if (!storagePermission.hasPermission() || scanning) {
            findItem.isVisible = false
        }
        // The cast throws if the search menu item has no SearchView as its action view.
        searchView = findItem.actionView as SearchView
        searchView!!.setIconifiedByDefault(true)
        searchView!!.clearFocus()

        searchView!!.queryHint = getString(R.string.search_videos)
        searchView!!.setOnQueryTextListener(
            SearchQueryListener(
                this,
                1
            )
        )

        searchView!!.setOnQueryTextFocusChangeListener(
            SearchFocusListener(
                this,
                1
            )
        )

        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // scanMedia is always set by this point, because it is assigned before the early return in
        // onCreate.
        scanMedia.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Home press is not consumed here, and the superclass result is still returned.
        if (item.itemId == android.R.id.home) {
            closeScreen()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 212 is handled. A granted result goes to startScan, which does nothing
        // if a scan is already running.
        if (requestCode == 212) {
            if (storagePermission.checkResult(requestCode, grantResults)) {
                startScan()
            }
        }
    }

    /**
     * Shared by the back press and the Up arrow, so both collapse an open search before the screen
     * closes.
     */
    fun closeScreen() {
        var closed = false
        // When the search view exists and is not iconified, the press is consumed by
        // onActionViewCollapsed() and the activity stays open.
        if (searchView != null && !searchView!!.isIconified) {
            searchView!!.onActionViewCollapsed()
            closed = true
        }
        if (closed) return
        // The transition is overridden right after finish so the exit uses the slide animations.
        init.activity.finish()
        init.activity
            .overridePendingTransition(R.anim.transit_from_left, R.anim.transit_to_right)

    }

    /**
     * Request 0 hides one file by its absolute path and removes just that row. Request 1 hides the
     * parent folder and removes every row under it; for example, /sdcard/Movies/a.mp4 adds
     * /sdcard/Movies with type 1. Request 1 needs a path that has a parent, or the !! throws. Any
     * other value only reloads the list.
     */
    fun updateFile(file: MediaFile, request: Int) {
        val fileP: File = File(file.path)
        when (request) {
            0 -> {
                localFileHidenDB.add(fileP.absolutePath, 0)
                localFileDB.removeFile(file)
            }

            1 -> {

                localFileHidenDB.add(fileP.parent!!, 1)
                localFileDB.removeFolder(fileP.parent!!)
            }
        }
        refreshItems()
    }

    fun startScan() {
        // Returns at once while a scan is running, so repeated taps start only one scan.
        if (scanning) return

        loading.show()
        scanning = true
        adapter.clearItems()
        binding.layoutTop.visibility = View.GONE
        invalidateOptionsMenu()
        Toast.makeText(
            this, getString(R.string.scan_media_onprogress),
            Toast.LENGTH_LONG
        )
            .show()
        scanMedia.scan(ScanResultCallback(this, 1))
    }

    fun refreshItems() {
        adapter.clearItems()
        // Uses the same flag value as DEFAULT_FLAG. Unlike refreshList, it does not show
        // layoutTop, update the sort label or scroll to the top.
        adapter.addItems(localFileDB.getFiles(0, sortOrder, query))
    }

    override fun onBackPressed() {
        closeScreen()
    }

    companion object {
        /**
         * Serves both as the initial sortOrder and as the first argument refreshList passes to
         * getFiles.
         */
        const val DEFAULT_FLAG = 0

        @JvmStatic
        fun refreshList(videos: LocalVideos) {
            videos.binding.layoutTop.visibility = View.VISIBLE
            videos.binding.tvSortOrder.text = "Sort by : " + videos.sortOptions[videos.sortOrder]
            videos.adapter.clearItems()
            videos.adapter.addItems(
                videos.localFileDB.getFiles(
                    DEFAULT_FLAG,
                    videos.sortOrder,
                    videos.query
                )
            )
            videos.binding.recyclerView.scrollToPosition(0)
        }

        @JvmStatic
        fun confirmAction(videos: LocalVideos, file: MediaFile, action: Int) {

            val fileP = File(file.path)
            val dialogBinding = ConfirmDialogBinding.inflate(videos.layoutInflater)

            when (action) {
                0 -> {
                    dialogBinding.message.text =
                        androidx.core.text.HtmlCompat.fromHtml(
                            videos.getString(R.string.msg_confirm_delete, fileP.name),
                            0
                        )
                }

                1 -> {
                    dialogBinding.message.text =
                        androidx.core.text.HtmlCompat.fromHtml(
                            videos.getString(R.string.msg_confirm_hide_file, fileP.name),
                            0
                        )
                }

                2 -> {
                    dialogBinding.message.text =
                        androidx.core.text.HtmlCompat.fromHtml(
                            videos.getString(R.string.msg_confirm_hide_path, fileP.parent),
                            0
                        )
                }
            }

            val build =
                MaterialAlertDialogBuilder(videos, 0).apply {
                    setView(dialogBinding.root)
                    setNeutralButton(R.string.cancel, listeners.CancelListener)
                    // The positive button listener receives the action, the activity and the file,
                    // so it has everything needed to carry out the confirmed choice.
                    setPositiveButton(R.string.yes, ConfirmClickListener(
                        action,
                        videos,
                        file,
                        1
                    )
                    )
                }.create()

            // Dialog buttons exist only after show, so the all-caps styling comes afterwards.
            // Showing is skipped while the activity is finishing, and exceptions from showing are
            // dropped.
            try {
                if (!videos.isFinishing) {
                    build.show()
                    build.getButton(DialogInterface.BUTTON_NEUTRAL)?.isAllCaps = false
                    build.getButton(DialogInterface.BUTTON_POSITIVE)?.isAllCaps = false
                }
            } catch (e: Exception) {
            }
        }
    }
}
