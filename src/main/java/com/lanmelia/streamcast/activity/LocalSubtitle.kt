/*
 * Lists local media files kept in a local database and keeps that list in step with storage
 * permission, media scans, sorting, searching and hiding. onCreate builds the screen from the
 * local_subtitle layout, wires helpers and then takes one of two paths. Without storage permission
 * it clears the stored lists and requests access, and the scan starts later from
 * onRequestPermissionsResult. With permission it starts a scan when the scanner reports an active
 * one. The scanStarted flag stops a second scan and hides search, and refreshList and updateList
 * reload rows through getFiles using the current sortIndex and searchQuery.
 */
package com.lanmelia.streamcast.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textview.MaterialTextView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.adapter.MediaFileAdapter
import db.LocalFileDB
import db.HiddenFileDB
import com.lanmelia.streamcast.databinding.ConfirmDialogBinding
import com.lanmelia.streamcast.databinding.ActivityLocalVideosBinding
import com.lanmelia.streamcast.model.mediastore.MediaFile
import com.lanmelia.streamcast.core.App
import permission.StoragePermission

import java.io.File

class LocalSubtitle : base.BaseActivity() {

    lateinit var adapter: MediaFileAdapter
    lateinit var scanMedia: scan.MediaScanner
    lateinit var binding: ActivityLocalVideosBinding
    lateinit var init: container.AppContainer
    lateinit var loading: progress.ProgressHelper
    lateinit var storagePermission: StoragePermission
    var searchView: SearchView? = null
    lateinit var localFileHidenDB: HiddenFileDB
    lateinit var localFileDB: LocalFileDB
    /**
     * Set true by startScan and by the scan branch of onCreate. While true, startScan returns at
     * once and onCreateOptionsMenu hides the search item.
     */
    var scanStarted = false
    /**
     * Index into sortOptions and the sort argument of getFiles. It must stay within 0..2, or
     * sortOptions[sortIndex] in refreshList throws.
     */
    var sortIndex = 0
    var searchQuery: String? = null
    var sortOptions = arrayListOf("Latest Date", "Name A-Z", "Name Z-A")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Activity Result registration has to happen before the activity reaches STARTED, so it is
        // done first in onCreate.
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), callbacks.ResultCallback(this, 24))

        // Each required child is looked up by id, and a NullPointerException naming the resource
        // is thrown if it is absent, so a broken layout fails here.
        val view = layoutInflater.inflate(R.layout.local_subtitle, null, false)
        val adView = androidx.viewbinding.ViewBindings.findChildViewById<RelativeLayout>(view, R.id.adView)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.adView))
        // The app bar is only checked for presence, and the result is not kept.
        androidx.viewbinding.ViewBindings.findChildViewById<AppBarLayout>(view, R.id.appbarLayout)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.appbarLayout))
        val btnRescan = androidx.viewbinding.ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnRescan)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.btnRescan))
        val layoutTop = androidx.viewbinding.ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.layoutTop)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.layoutTop))
        val progressCircular = androidx.viewbinding.ViewBindings.findChildViewById<CircularProgressIndicator>(view, R.id.progressCircular)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.progressCircular))
        val recyclerView = androidx.viewbinding.ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerView)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.recyclerView))
        val toolbar = androidx.viewbinding.ViewBindings.findChildViewById<MaterialToolbar>(view, R.id.toolbar)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.toolbar))
        val tvSortOrder = androidx.viewbinding.ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvSortOrder)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tvSortOrder))

        // The layout root must be a ConstraintLayout, otherwise this cast throws.
        val root = view as ConstraintLayout
        binding = ActivityLocalVideosBinding(
            root,
            adView,
            btnRescan,
            layoutTop,
            progressCircular,
            recyclerView,
            toolbar,
            tvSortOrder,
            0
        )
        setContentView(root)

        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        val app = application as App
        init = container.AppContainer(this, app)
        init.app.adManager.loadBanner(this, binding.adView)

        init.app.adManager.loadInterstitial(this, null)
        // init must be created before the scanner and the list, which take it.
        storagePermission = StoragePermission(this)
        localFileDB = LocalFileDB(this)
        localFileHidenDB = HiddenFileDB(this)

        loading = progress.ProgressHelper(binding.progressCircular)
        // The scanner is built before the permission check, so onDestroy can call cancel on either
        // onCreate path.
        scanMedia = scan.MediaScanner(init, localFileHidenDB)
        val itemListener = FileItemListener(this)
        adapter = MediaFileAdapter(
                init,
                itemListener
        )

        binding.recyclerView.setAdapter(adapter)
        binding.recyclerView.setLayoutManager(LinearLayoutManager(this))
        binding.recyclerView.addItemDecoration(androidx.recyclerview.widget.DividerItemDecoration(this, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL))

        // The same listener class is used for both views, told apart by index 0 for rescan and 1
        // for the sort header.
        binding.btnRescan.setOnClickListener(ViewClickListener(this, 0))
        binding.tvSortOrder.setOnClickListener(ViewClickListener(this, 1))

        if (!storagePermission.hasPermission()) {

            // without storage access the stored file lists are cleared
            val hasData = localFileDB.count() > 0
            if (hasData) {
                try {
                    // Any failure while deleting is swallowed, and the hidden list is still
                    // cleared below.
                    localFileDB.writableDatabase.execSQL("DELETE FROM local_file")
                } catch (ex: Exception) {

                }
            }

            localFileHidenDB.clear()

            storagePermission.request()
            // Returning here skips the scan, and the list stays empty until permission is granted.
            return
        }

        // Nothing is scanned or loaded here when activeScan() returns null.
        if (scanMedia.activeScan() != null) {
            // True when the store is empty. An empty store gets the full scan through startScan,
            // with a toast. Otherwise scan() runs with ScanResultCallback mode 0 and no toast.
            val storeEmpty = localFileDB.count() == 0
            if (storeEmpty) {
                startScan()
            } else if (!scanStarted) {
                loading.show()
                scanStarted = true
                adapter.clearItems()
                binding.layoutTop.visibility = View.GONE
                invalidateOptionsMenu()

                scanMedia.scan(ScanResultCallback(this, 0))
            }
        }
	}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 212 leads to a scan, and a denied grant leaves the screen empty.
        if (requestCode == 212) {
            if (storagePermission.isGranted(requestCode, grantResults)) {
                startScan()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_view, menu)

        val item: MenuItem = menu.findItem(R.id.search)
        // Because startScan calls invalidateOptionsMenu, the menu is rebuilt and search stays
        // hidden while a scan runs.
        if (!storagePermission.hasPermission() || scanStarted) {
            item.setVisible(false)
        }

        searchView = item.actionView as SearchView
        with(searchView) {
            this?.setIconifiedByDefault(true)
            this?.clearFocus()
            this?.setQueryHint(getString(R.string.search_videos))
	        this?.setOnQueryTextListener(SearchQueryListener(this@LocalSubtitle, 0))
	        this?.setOnQueryTextFocusChangeListener(SearchFocusListener(this@LocalSubtitle, 0))
        }
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any running scan so that its callback does not reach a destroyed activity.
        scanMedia.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // The event is still passed to the superclass after handleBack, even when
                // handleBack has finished the activity.
                handleBack()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so back is handled only by handleBack.
     */
    override fun onBackPressed() {
        handleBack()
    }

    fun handleBack() {
        // Leaves the screen only when there is no search view or it is iconified. Otherwise it
        // calls onActionViewCollapsed() on the search view and stays.
        if (searchView == null || searchView?.isIconified == true) {
            finish()
            overridePendingTransition(R.anim.transit_from_left, R.anim.transit_to_right)
        } else {
            searchView?.onActionViewCollapsed()
        }
    }

    // mode 0 hides the file itself, mode 1 hides its whole folder
    fun hideMedia(file: MediaFile, mode: Int) {
        // For the path /sdcard/Movies/a.srt, mode 0 hides /sdcard/Movies/a.srt and mode 1 hides
        // /sdcard/Movies. Any other mode changes nothing but still reloads the list.
        val mediaFile = File(file.path)
        if (mode == 0) {
            localFileHidenDB.add(mediaFile.absolutePath, 0)
            localFileDB.removeFile(file)
        } else if (mode == 1) {
            // parent!! throws for a path with no parent folder.
            localFileHidenDB.add(mediaFile.parent!!, 1)
            localFileDB.removeFolder(mediaFile.parent!!)
        }
        // Reloads so the newly hidden rows disappear from the list.
        updateList()
    }

    /**
     * Keeps the current sort and search query. Unlike refreshList, it neither shows the sort
     * header nor calls scrollToPosition(0).
     */
    fun updateList() {
        adapter.clearItems()
        adapter.addItems(localFileDB.getFiles(
                1,
                sortIndex,
                searchQuery
        ))
    }

    fun startScan() {
        // Stops overlapping scans when both onCreate and the permission result reach this method.
        if (scanStarted) {
            return
        }

        loading.show()
        scanStarted = true

        adapter.clearItems()
        // The sort header stays hidden during the scan, and refreshList makes it visible again.
        binding.layoutTop.visibility = View.GONE
        invalidateOptionsMenu()

        val scanOnProgressStr = getString(R.string.scan_media_onprogress)
        Toast.makeText(this, scanOnProgressStr, Toast.LENGTH_LONG).show()

        // Callback mode 1 marks a scan started here, and mode 0 marks one started by onCreate.
        scanMedia.scan(ScanResultCallback(this, 1))
    }

	companion object {

	/**
	 * Shows the sort order and reloads the list from the top.
	 */
	@JvmStatic
	fun refreshList(subtitle: LocalSubtitle) {
		subtitle.run {

			binding.layoutTop.visibility = View.VISIBLE
			// With sortIndex 1 the header reads "Sort by : Name A-Z".
			binding.tvSortOrder.text = "Sort by : ${sortOptions[sortIndex]}"
			adapter.clearItems()
			adapter.addItems(
					localFileDB.getFiles(
							1,
							sortIndex,
							searchQuery
					)
			)
			// Jumps to the top because the order or filter may have changed.
			binding.recyclerView.scrollToPosition(0)
		}
	}

	@JvmStatic
	fun showConfirmDialog(subtitle: LocalSubtitle, file: MediaFile, filterMode: Int) {

		// For /sdcard/Movies/a.srt, modes 0 and 1 show the name a.srt and mode 2 shows the folder
		// /sdcard/Movies. Any other mode leaves the message as inflated.
		val selectedFile = File(file.path)
		val confirmBinding = ConfirmDialogBinding.inflate(subtitle.layoutInflater)

		when (filterMode) {
            0 -> {
                // The string is parsed as HTML, so markup in the resource is rendered.
                confirmBinding.message.text = androidx.core.text.HtmlCompat.fromHtml(
                        subtitle.getString(R.string.msg_confirm_delete, selectedFile.name), 0
                )
            }
            1 -> {
                confirmBinding.message.text = androidx.core.text.HtmlCompat.fromHtml(
                        subtitle.getString(R.string.msg_confirm_hide_file, selectedFile.name), 0
                )
            }
            2 -> {
                confirmBinding.message.text = androidx.core.text.HtmlCompat.fromHtml(
                        subtitle.getString(R.string.msg_confirm_hide_path, selectedFile.parent), 0
                )
            }
        }

		com.google.android.material.dialog.MaterialAlertDialogBuilder(subtitle, 0)
				.apply {
					setView(confirmBinding.root)
					setNeutralButton(
							R.string.cancel,
							listeners.CancelListener)
					// The positive button receives filterMode, so the confirmed action matches the
					// message shown.
					setPositiveButton(
							R.string.yes,
							ConfirmClickListener(filterMode, subtitle, file, 0)
					)
				}
				.create()
				.also {
					try {
						// Showing a dialog on a finishing activity can throw, and any exception
						// here is swallowed.
						if (!subtitle.isFinishing) {
							it.show()
							// Buttons exist only after show(), so isAllCaps is set after it.
							it.getButton(DialogInterface.BUTTON_NEUTRAL)?.isAllCaps = false
							it.getButton(DialogInterface.BUTTON_POSITIVE)?.isAllCaps = false
						}
					}
					catch (ex: java.lang.Exception) { }
				}
	}
	}
}
