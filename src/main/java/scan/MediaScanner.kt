/*
 * Scans on the IO dispatcher and reports on the main thread, with at most one scan held in job.
 * scan() cancels the previous scan before starting the next. Hidden entries are loaded once per
 * scan: type 0 paths are skipped as single files, type 1 paths as whole directory trees.
 * Cancellation is checked at every directory entry.
 */
package scan

import com.lanmelia.streamcast.model.mediastore.MediaFile
import com.lanmelia.streamcast.utility.StorageDirectoryProvider
import container.AppContainer
import db.HiddenFileDB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Walks the device storage for video (fileType 0) and subtitle (fileType 1) files, leaving out the
 * paths recorded in local_file_hiden, and hands the list to the callback on the main thread.
 */
class MediaScanner(val init: AppContainer, val hiddenDb: HiddenFileDB) {

    interface Callback {
        fun onScanned(mediaFiles: List<MediaFile>)
    }

    /** The running scan, null when none runs. */
    var job: Job? = null

    /** The storage root to scan, null when there is none. */
    fun activeScan(): File? = StorageDirectoryProvider(init).getDirectory()

    fun scan(callback: Callback) {
        val dir = activeScan()
        if (dir == null) {
            // With no storage root, the empty result is delivered synchronously on the caller's
            // thread, unlike a real scan's result.
            callback.onScanned(ArrayList())
            return
        }
        cancel()
        // Assigned before start() because the job is lazy. An eagerly started coroutine could
        // finish and clear job before this assignment, leaving a finished job stored here.
        job = scanDirectory(dir, callback)
        job!!.start()
    }

    /** A lazily started scan of dir; start() runs it. */
    fun scanDirectory(dir: File, callback: Callback): Job =
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            val hidden = hiddenDb.getAll()
            val files = ArrayList<MediaFile>()
            walk(dir, hidden.filter { it.type == 0 }.map { it.path }.toSet(),
                hidden.filter { it.type == 1 }.map { it.path }.toSet(), files)
            withContext(Dispatchers.Main) {
                // Cleared on the main thread together with delivering the result. A cancelled scan
                // stops at ensureActive or on switching here, so it neither clears job nor
                // reports.
                job = null
                callback.onScanned(files)
            }
        }

    fun cancel() {
        job?.cancel()
        job = null
    }

    /** Stops early once the scan is cancelled. */
    private suspend fun walk(dir: File, hiddenFiles: Set<String>, hiddenDirs: Set<String>, out: MutableList<MediaFile>) {
        // Returning here skips the whole subtree, since its children are reached only through this
        // call.
        if (dir.absolutePath in hiddenDirs) return
        // listFiles returns null for an unreadable or non-directory path, and that directory is
        // then skipped.
        for (f in dir.listFiles() ?: return) {
            currentCoroutineContext().ensureActive()
            if (f.isDirectory) {
                walk(f, hiddenFiles, hiddenDirs, out)
                continue
            }
            // The extension is lowercased, so "Movie.MKV" counts as a video. Files with any other
            // extension, or none, are skipped.
            val type = when (f.extension.lowercase()) {
                in VIDEO -> 0
                in SUBTITLE -> 1
                else -> continue
            }
            if (f.absolutePath in hiddenFiles) continue
            out.add(MediaFile().apply {
                path = f.absolutePath
                title = f.name
                size = f.length()
                lastModif = f.lastModified()
                fileType = type
            })
        }
    }

    companion object {
        val VIDEO = setOf("mp4", "mkv", "webm", "avi", "mov", "3gp", "m4v", "ts", "flv", "wmv")
        val SUBTITLE = setOf("srt", "vtt", "ass", "ssa", "ttml")
    }
}
