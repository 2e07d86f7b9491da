/*
 * For type 0, turns the saved movie into JSON with the app's Gson under "movies" and opens
 * VideoCastPlayer. The button pressed and any other type are ignored.
 */
package listeners

import android.content.DialogInterface
import android.content.Intent
import com.lanmelia.streamcast.activity.MainPage
import com.lanmelia.streamcast.activity.VideoCastPlayer
import com.lanmelia.streamcast.model.player.Movies

/** MainPage's resume-cast dialog, 0: "resume" casts the saved movie again. */
class MainPageMoviesListener(private val type: Int, private val activity: MainPage, private val movies: Movies) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> {
                val player = Intent(activity, VideoCastPlayer::class.java)
                // The same "movies" JSON extra that StreamUrlFragment uses for the players.
                player.putExtra("movies", activity.init.gson.toJson(movies))
                activity.startActivity(player)
            }
        }
    }
}
