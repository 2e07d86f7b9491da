/*
 * Shows a movie's title, puts its URL in an editable field and plays whatever the field holds.
 * With a listener set, the choice goes back to the host. Otherwise it builds a Movies, turns it
 * into JSON under "movies" and starts VideoPlayer, or VideoCastPlayer once the premium check
 * closes. load can be called again after the movie changes to refresh the fields.
 */
package fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.VideoCastPlayer
import com.lanmelia.streamcast.activity.VideoPlayer
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.player.Movies
import container.AppContainer
import premium.PremiumChecker

/**
 * The streaming tab: shows the movie it was given and takes a URL, then plays it here (0) or on
 * the Cast device (1). A host with a listener (MainActivity) is told instead: onPlayCast for the
 * movie shown, onFileSelected for another URL.
 */
class StreamUrlFragment : Fragment() {

    interface Listener {
        fun onFileSelected(url: String)
        fun onPlayCast(type: Int)
    }

    /**
     * Supplies the Gson for the intent; without it a new Gson is made.
     */
    var init: AppContainer? = null
    var movies: Movies? = null
    var listener: Listener? = null
    /** The fragment's view once created; null before. */
    var controller: View? = null
    /**
     * Shown in the field only when there is no current movie.
     */
    var url: String? = null
    /**
     * Copied from movies only on the first view creation and kept after that, so a recreated view
     * shows the same movie.
     */
    var currentMovies: Movies? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_stream_url, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        controller = view
        if (currentMovies == null) currentMovies = movies
        view.findViewById<Button>(R.id.btnPlayVideo).setOnClickListener { play(0) }
        view.findViewById<Button>(R.id.btnPlayCast).setOnClickListener { play(1) }
        load()
    }

    /** Shows currentMovies, or the url given without one. */
    fun load() {
        // Before the view exists this does nothing; onViewCreated calls it again.
        val view = controller ?: return
        val shown = currentMovies
        view.findViewById<TextView>(R.id.movieTitle).text = shown?.title ?: ""
        view.findViewById<EditText>(R.id.inputUrl).setText(shown?.url ?: url ?: "")
    }

    private fun play(type: Int) {
        // The text is trimmed, so a field holding only spaces counts as empty and nothing plays.
        val typed = controller?.findViewById<EditText>(R.id.inputUrl)?.text?.toString()?.trim() ?: ""
        if (typed.isEmpty()) return
        val shown = currentMovies
        val listener = listener
        if (listener != null) {
            // A URL equal to the shown movie's plays that movie; an edited URL goes back as a new
            // file.
            if (shown != null && shown.url == typed) listener.onPlayCast(type) else listener.onFileSelected(typed)
            return
        }
        // A new URL takes its last path segment as the title, so a path ending in clip.mp4 gives
        // clip.mp4; with no segment, the whole text is used.
        val movie = if (shown != null && shown.url == typed) shown else Movies().apply {
            url = typed
            title = Uri.parse(typed).lastPathSegment ?: typed
        }
        val activity = requireActivity()
        val json = (init?.gson ?: Gson()).toJson(movie)
        if (type == 0) {
            activity.startActivity(Intent(activity, VideoPlayer::class.java).putExtra("movies", json))
        } else {
            (activity.application as App).checkPremium(activity, true, object : PremiumChecker.OnCloseListener {
                override fun onClose() {
                    activity.startActivity(Intent(activity, VideoCastPlayer::class.java).putExtra("movies", json))
                }
            })
        }
    }
}
