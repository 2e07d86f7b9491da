/*
 * Shared list tab: it inflates a RecyclerView with a MediaFileAdapter and shows either the list or
 * a storage access panel. Taps, button presses and query refreshes go to abstract hooks, which the
 * subclasses pass on to their listeners. init must be set before the view is created, or no
 * adapter is made. Row actions end in MainActivity's confirm dialog, and a rename first asks for
 * the new name.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.adapter.MediaFileAdapter
import com.lanmelia.streamcast.model.mediastore.MediaFile
import com.lanmelia.streamcast.ui.activity.MainActivity
import container.AppContainer
import db.LocalFileDB
import kotlinx.coroutines.Job
import listeners.CancelListener
import permission.StoragePermission
import scan.MediaScanner
import java.io.File

/** The list part MainActivity's local video and subtitle tabs share. */
abstract class LocalFileFragment : Fragment(), MediaFileAdapter.Listener {
    /**
     * Needed to build the adapter; without it onViewCreated returns early and the list stays
     * empty.
     */
    var init: AppContainer? = null
    var scanner: MediaScanner? = null
    var db: LocalFileDB? = null
    /** The list's adapter, there once the view is. */
    var dataSource: MediaFileAdapter? = null
    var sortHelper: Job? = null
    /**
     * Last label passed to updateUi, kept so refresh and a recreated view show the same sort text.
     */
    private var sortLabel = ""

    abstract fun onFileSelected(file: MediaFile)
    abstract fun onRequestStorage()
    abstract fun onPrivacy()
    abstract fun onQueryChanged()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_local_files, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without the container nothing below runs: no adapter, no buttons and no first query.
        val container = init ?: return
        dataSource = MediaFileAdapter(container, this, R.array.local_file_actions)
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = dataSource
        }
        view.findViewById<View>(R.id.btnAllow).setOnClickListener { onRequestStorage() }
        view.findViewById<View>(R.id.btnPrivacy).setOnClickListener { onPrivacy() }
        // Sets the panels for the current permission before onQueryChanged asks for data.
        updateUi(sortLabel)
        onQueryChanged()
    }

    fun setItems(list: List<MediaFile>) {
        // Replaces the whole list. Before the view exists, dataSource is null and the items are
        // dropped.
        dataSource?.clearItems()
        dataSource?.addItems(list)
        (activity as? MainActivity)?.updateFragmentUi(this)
    }

    /** Without storage access the access panel shows instead of the list. */
    fun updateUi(label: String) {
        sortLabel = label
        // Before the view exists, only the label is stored.
        val view = view ?: return
        val granted = StoragePermission(requireActivity()).hasPermission()
        view.findViewById<View>(R.id.layoutAccess).visibility = if (granted) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.tvSortOrder).apply {
            text = getString(R.string.sort_by, label)
            visibility = if (granted) View.VISIBLE else View.GONE
        }
        // The empty text shows only with access and no items; without access the access panel
        // covers that case.
        view.findViewById<View>(R.id.tvEmpty).visibility =
            if (granted && dataSource?.itemCount == 0) View.VISIBLE else View.GONE
    }

    fun refresh() {
        // Reads the permission again, then asks the host for fresh items.
        updateUi(sortLabel)
        onQueryChanged()
    }

    override fun onItemClick(file: MediaFile) = onFileSelected(file)

    /**
     * The row's 0 delete, 1 hide file, 2 hide folder are MainActivity's confirm actions 0, 2, 3; 3 asks
     * for a new name first, then confirm action 1 renames.
     */
    override fun onItemAction(file: MediaFile, action: Int) {
        val act = activity as? MainActivity ?: return
        if (action != 3) return act.showConfirmDialog(file, if (action == 0) 0 else action + 1)
        // The current file name fills the input, ready to edit.
        val name = File(file.path).name
        val input = EditText(act).apply { setText(name); setSingleLine() }
        AlertDialog.Builder(act).setTitle(R.string.rename).setView(input)
            .setNeutralButton(R.string.cancel, CancelListener)
            .setPositiveButton(R.string.rename) { _, _ ->
                val newName = input.text.toString()
                // An empty or unchanged name closes the dialog without asking for confirmation.
                if (newName.isNotEmpty() && newName != name) act.showConfirmDialog(file, 1, newName)
            }
            .show()
    }
}
