/*
 * Does its work in the constructor. A video file (fileType 0) passes its movies() to the callback
 * immediately, while any other file type never reaches the callback.
 */
package processing

import com.lanmelia.streamcast.model.mediastore.MediaFile
import container.AppContainer
import listeners.ProcessCallback
import scan.MediaScanner

/** Turns a selected local file into the Movies to play, handed to the callback; subtitle files (type 1) play nothing. */
class FileProcessor(val init: AppContainer, val scanner: MediaScanner, val file: MediaFile, val callback: ProcessCallback) {
    init {
        if (file.fileType == 0) callback.onProcessed(file.movies())
    }
}
