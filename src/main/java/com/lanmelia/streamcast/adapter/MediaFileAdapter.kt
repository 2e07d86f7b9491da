/*
 * Shows a RecyclerView of local files from a mutable list that the owner fills through clearItems
 * and addItems. Binding sets each row's title and formatted size. It also wires both the tap and
 * the action pick to the Listener with that row's MediaFile, so the owner decides what each one
 * does. The action index passed on is the picked position in the actions array.
 */
package com.lanmelia.streamcast.adapter

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.model.mediastore.MediaFile
import container.AppContainer

/** Rows of local files: a tap selects the file, the row's "more" offers the actions (file_actions: 0 delete, 1 hide file, 2 hide folder). */
class MediaFileAdapter(val init: AppContainer, val listener: Listener, val actions: Int = R.array.file_actions) :
    RecyclerView.Adapter<MediaFileAdapter.Holder>() {

    interface Listener {
        fun onItemClick(file: MediaFile)
        fun onItemAction(file: MediaFile, action: Int)
    }

    /**
     * Public for reading; changes made to it directly send no notify call, while clearItems and
     * addItems redraw every row.
     */
    val items = ArrayList<MediaFile>()

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends rather than replaces; call clearItems first to show a new list.
     */
    fun addItems(list: List<MediaFile>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_file, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val file = items[position]
        holder.title.text = file.title
        // formatShortFileSize renders the byte count for the device's locale, for example 1536000
        // as about 1.5 MB.
        holder.info.text = Formatter.formatShortFileSize(holder.itemView.context, file.size)
        // The click captures the file bound now, so a recycled holder reports the file it was last
        // bound to.
        holder.itemView.setOnClickListener { listener.onItemClick(file) }
        // A new dialog is built on each press; which is the picked position in the actions array,
        // passed on unchanged.
        holder.more.setOnClickListener {
            MaterialAlertDialogBuilder(it.context)
                .setItems(actions) { _, which -> listener.onItemAction(file, which) }
                .show()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvTitle)
        val info: TextView = view.findViewById(R.id.tvInfo)
        val more: View = view.findViewById(R.id.btnMore)
    }
}
