/*
 * Runs the app's main screen. onCreate builds the view binding and an AppContainer, loads ads,
 * fills the drawer menu, wires the bottom navigation and puts a fragment in the frame layout.
 * init, storageUtils, storagePermission and toggle are lateinit and set only in onCreate, so
 * resumeCast, onResume and onOptionsItemSelected depend on onCreate having run first. showFragment
 * swaps the content and hands the movies parsed from the launching intent to the streaming
 * fragment. resumeCast reads the last saved cast and then reopens a player, asks the user in a
 * dialog, or shows a toast.
 */
package com.lanmelia.streamcast.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.doOnLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.databinding.MainPageBinding
import com.lanmelia.streamcast.model.notification.NotifData
import com.lanmelia.streamcast.model.player.Movies
import container.AppContainer
import fragments.MediaListFragment
import fragments.StreamUrlFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.MainPageDialogListener
import listeners.BackPressHandler
import listeners.MainPageListener
import listeners.MainPageMoviesListener
import permission.StoragePermission
import storage.StorageUtils
import viewmodel.CastViewModel

/**
 * The activity and its CastViewModel hold the same AppContainer, StorageUtils and
 * StoragePermission instances, which are assigned in onCreate.
 */
class MainPage : AppCompatActivity() {

    companion object {
        /**
         * This integer is passed to the listener constructors for the activity-result callback and
         * for both resume dialog buttons.
         */
        const val DEFAULT_ZERO = 0
    }

    lateinit var binding: MainPageBinding
    lateinit var storageUtils: StorageUtils
    lateinit var storagePermission: StoragePermission
    lateinit var init: AppContainer
    /**
     * Stays null unless onCreate parsed a non-null Movies from the "movies" extra.
     */
    var movies: Movies? = null
    val viewModel: CastViewModel by viewModels()
    /**
     * Added to onBackPressedDispatcher in onCreate with this activity as owner, so it is active
     * only while the activity is at least started.
     */
    val onBackPressedCallback = BackPressHandler(this, 1)
    lateinit var toggle: ActionBarDrawerToggle

    /**
     * Loads the last cast. If the current session id equals the stored one and the cast has
     * movies, it reopens VideoCastPlayer. If the ids differ and it has movies, it shows a dialog.
     * Otherwise it falls through to the saved list. A null cast, or a cast with no movies and an
     * empty list, ends in the toast.
     */
    fun resumeCast() {
        val cast = init.app.mediaStore.loadLastCast()
        if (cast != null) {
            // Null if there is no cast manager, no cast context or no current session, and then
            // the ids never match.
            val session = init.app.castManager?.castContext?.sessionManager?.currentCastSession?.sessionId
            // the receiver still runs the session of the last cast
            val castSessionId = session != null && session == cast.castSession

            // For example, stored "A" and current "A" reopens the player, while stored "A" and
            // current "B" or null shows the dialog.
            if (castSessionId) {
                if (cast.movies != null) {
                    val casterPlayer = Intent(this, VideoCastPlayer::class.java)
                    // Movies is serialized to JSON with gson so the player can rebuild it from the
                    // string extra.
                    casterPlayer.putExtra("movies", init.gson.toJson(cast.movies))
                    casterPlayer.putExtra("resume_play", true)
                    startActivity(casterPlayer, ActivityOptionsCompat.makeCustomAnimation(
                        this,
                        R.anim.transit_from_right,
                        R.anim.transit_to_left
                    ).toBundle())
                    return
                }
            } else {
                val movies = cast.movies
                if (movies != null) {
                    val alert = MaterialAlertDialogBuilder(this)
                    val msg: String = getString(R.string.msg_resume_cast, movies.title)
                    alert.setMessage(msg)
                    alert.setNeutralButton(R.string.clear_it, MainPageDialogListener(this, DEFAULT_ZERO))
                    // Both buttons receive DEFAULT_ZERO, and the positive one also receives the
                    // movies to resume.
                    alert.setPositiveButton(R.string.resume_cast, MainPageMoviesListener(DEFAULT_ZERO, this, movies))
                    val dialog = alert.create()
                    try {
                        // The dialog is shown only while the activity is not finishing. Any
                        // exception during show is swallowed, so the method still returns with no
                        // dialog.
                        if (!isFinishing) {
                            dialog.show()

                            // getButton is read after show(), because an AlertDialog's buttons are
                            // not available before it is shown.
                            val buttonNeutral: TextView? = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                            if (buttonNeutral != null) {
                                buttonNeutral.isAllCaps = false
                            }

                            val buttonPositive: TextView? = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            if (buttonPositive != null) {
                                buttonPositive.isAllCaps = false
                            }
                        }
                    } catch (e: Exception) {
                    }
                    // The method returns as soon as the dialog is up. What happens next is left to
                    // the dialog's listeners.
                    return
                }
            }

            // This is reached when the session matches but there are no movies, or the session
            // differs and there are no movies.
            if (cast.list.isNotEmpty()) {
                val list = cast.list
                // 0 opens the videos player, 1 the photo viewer and 2 the music player. Any other
                // type launches nothing but still returns at the end of this block, so no toast is
                // shown.
                when (cast.mediaType) {
                    0 -> {
                        val videoPlayer = Intent(init.activity, VideosCastPlayer::class.java)
                        // putIntegerArrayListExtra requires an ArrayList, so the saved list is
                        // cast to one.
                        videoPlayer.putIntegerArrayListExtra("list", list as ArrayList<Int>)
                        videoPlayer.putExtra("resume_play", true)
                        startActivity(videoPlayer)
                        ActivityOptionsCompat.makeCustomAnimation(
                            init.activity,
                            R.anim.transit_from_right,
                            R.anim.transit_to_left
                        ).toBundle()
                    }
                    1 -> {
                        val photoViewer = Intent(init.activity, PhotosCastViewer::class.java)
                        photoViewer.putIntegerArrayListExtra("list", list as ArrayList<Int>)
                        photoViewer.putExtra("resume_play", true)
                        startActivity(photoViewer)
                        ActivityOptionsCompat.makeCustomAnimation(
                            init.activity,
                            R.anim.transit_from_right,
                            R.anim.transit_to_left
                        ).toBundle()
                    }
                    2 -> {
                        val musicPlayer = Intent(init.activity, MusicCastPlayer::class.java)
                        musicPlayer.putIntegerArrayListExtra("list", list as ArrayList<Int>)
                        musicPlayer.putExtra("resume_play", true)
                        startActivity(musicPlayer)
                        ActivityOptionsCompat.makeCustomAnimation(
                            init.activity,
                            R.anim.transit_from_right,
                            R.anim.transit_to_left
                        ).toBundle()
                    }
                }

                return
            }
        }

        // Reached when no cast is saved, or when the saved cast has neither movies nor list items.
        val msg = getString(R.string.cannot_resume_cast)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // storage permission request
        if (requestCode == 212) {
            // Only a grant notifies the view model's permissionListener, and only if one is set. A
            // denial does nothing here.
            if (storagePermission.isGranted(requestCode, grantResults)) {
                viewModel.permissionListener?.onPermissionGranted()
            }
        }
    }

    /**
     * The drawer toggle gets the first chance at the item, so the home button opens and closes the
     * drawer. Other items go to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    override fun onResume() {
        super.onResume()
        // The banner is loaded again on every resume, in addition to the load in onCreate.
        init.app.adManager.loadBanner(this, binding.adView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Activity Result API requires registration before the activity reaches STARTED, and
        // onCreate satisfies that.
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainPageListener(this, DEFAULT_ZERO))
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        binding = MainPageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The container must exist before the ad calls, the gson parsing and the view model setup
        // below, all of which read init.
        init = AppContainer(this, (application as App))
        init.app.adManager.loadBanner(this, binding.adView)
        init.app.adManager.loadInterstitial(this, null)
        // A missing or malformed "movies" extra leaves movies null. It must be parsed before
        // showFragment(1) hands it to StreamUrlFragment.
        try {
            val playerData = intent
            if (playerData != null) {
                val playMovies = playerData.getStringExtra("movies")
                if (playMovies != null) {
                    val movies = init.gson.fromJson(playMovies, Movies::class.java)
                    if (movies != null) {
                        this.movies = movies
                    }
                }
            }
        } catch (e: Exception) {
        }
        // The helpers are created here once and shared with the view model, so both sides use the
        // same instances.
        viewModel.apply {
            this.init = this@MainPage.init
            this@MainPage.storageUtils = StorageUtils(this@MainPage)
            this@MainPage.storagePermission = StoragePermission(this@MainPage)
            this.storageUtils = this@MainPage.storageUtils
            this.storagePermission = this@MainPage.storagePermission
        }
        // The callback runs once, after the root view has been laid out, or right away if it is
        // already laid out.
        binding.root.doOnLayout {
            viewModel.layoutObserver.onLayoutReady(this)
        }

        val menu = binding.navigationView.menu
        // The icon array is read in parallel with the title array. Title i becomes item id i with
        // order i, and it gets the icon at index i, or -1 if there is none there. The TypedArray
        // must be recycled after the loop.
        val icons: TypedArray = resources.obtainTypedArray(R.array.menu_icon)
        for ((index, title) in resources.getStringArray(R.array.menu_title).withIndex()) {
            menu.add(0, index, index, title).setIcon(
                icons.getResourceId(
                    index,
                    -1
                )
            )
        }
        icons.recycle()
        toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, R.string.open_drawer, R.string.close_drawer
        )
        binding.drawerLayout.addDrawerListener(toggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // syncState aligns the indicator with the drawer's current open or closed state after the
        // listener is attached.
        toggle.syncState()
        binding.navigationView.setNavigationItemSelectedListener(MainPageListener(this,
            1
        ))

        // The frame is empty only on the first creation. After a recreation the fragment manager
        // restores the previous fragment, so the default is not added over it. The selection is
        // made before the listener below is set, so the fragment is shown by calling
        // showFragment(1) directly.
        if (supportFragmentManager.findFragmentById(R.id.frameLayout) == null) {
            binding.btnNavigation.selectedItemId = R.id.streaming
            showFragment(1)
        }
        binding.btnNavigation.setOnItemSelectedListener(MainPageListener(this,
            5
        ))
        // The extra is parsed with gson, and only a non-null url leads to openNotification,
        // launched on the main dispatcher.
        val notifData = intent.getStringExtra("notifData")
        if (notifData != null) {
            val data = init.gson.fromJson(notifData, NotifData::class.java)
            val notifUrl = data.url
            if (notifUrl != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    openNotification(this@MainPage, notifUrl)
                }
            }
        }

    }


    /**
     * 1 shows StreamUrlFragment, and 2 to 5 show MediaListFragment with listType equal to itemId. Any
     * other value changes nothing.
     */
    fun showFragment(itemId: Int) {
        when (itemId) {
            // Streaming
            1 -> {
                val fragment = StreamUrlFragment()
                // This is how a "movies" extra parsed in onCreate reaches the streaming screen.
                fragment.movies = movies
                supportFragmentManager.beginTransaction()
                    .replace(R.id.frameLayout, fragment)
                    .commitAllowingStateLoss()
            }
            2, 3, 4, 5 -> {
                val fragment = MediaListFragment()
                // The list type equals the item id, so item 3 gives listType 3.
                fragment.listType = itemId
                supportFragmentManager.beginTransaction()
                    .replace(R.id.frameLayout, fragment)
                    .commitAllowingStateLoss()
            }
        }
    }


}
