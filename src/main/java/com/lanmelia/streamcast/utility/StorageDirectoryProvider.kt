/*
 * Gives the media scan its starting directory: the external storage root, or null when it is
 * missing or is not a directory.
 */
package com.lanmelia.streamcast.utility

import android.os.Environment
import container.AppContainer
import java.io.File

/** The storage root the media scan walks, or null when it is not there. */
class StorageDirectoryProvider(val init: AppContainer) {
    fun getDirectory(): File? = Environment.getExternalStorageDirectory()?.takeIf { it.isDirectory }
}
