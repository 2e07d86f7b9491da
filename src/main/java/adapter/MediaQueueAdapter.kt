/*
 * Shows a list of nullable Media as rows that are each a single TextView. setItem swaps the whole
 * list and redraws every row. setSelectedPosition moves the highlight by redrawing only the old
 * row and the new one. onBindViewHolder reads both the list and the selected index, so a
 * highlighted position stays highlighted after a new list arrives.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.model.mediastore.Media

/** The cast players' queue list: one row per Media, the row the device plays highlighted. */
class MediaQueueAdapter(val context: Context) : RecyclerView.Adapter<MediaQueueAdapter.Holder>() {

    private var items: List<Media?> = emptyList()
    /**
     * -1 means no row is highlighted; setSelectedPosition skips redrawing the old row while it is
     * negative.
     */
    private var selected = -1

    class Holder(val title: TextView) : RecyclerView.ViewHolder(title)

    fun setItem(items: List<Media?>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        val old = selected
        selected = position
        if (old >= 0) notifyItemChanged(old)
        notifyItemChanged(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(context).inflate(R.layout.item_media_queue, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A null Media sets null text, so that row shows blank.
        holder.title.text = items[position]?.displayName
        holder.title.isSelected = position == selected
    }
}
