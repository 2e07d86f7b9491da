/*
 * Video tab of the local file list: each hook is passed on to listener. A query change carries
 * this fragment so the host can fill it. An unset listener makes every call a no-op.
 */
package fragments

import com.lanmelia.streamcast.model.mediastore.MediaFile

/** MainActivity's local video tab. */
class LocalVideoFragment : LocalFileFragment() {
    interface Listener {
        fun onFileSelected(file: MediaFile)
        fun onRequestStorage()
        fun onPrivacy()
        fun onQueryChanged(fragment: LocalVideoFragment)
    }

    var listener: Listener? = null

    override fun onFileSelected(file: MediaFile) { listener?.onFileSelected(file) }
    override fun onRequestStorage() { listener?.onRequestStorage() }
    override fun onPrivacy() { listener?.onPrivacy() }
    override fun onQueryChanged() { listener?.onQueryChanged(this) }
}
