package storage

import android.app.Activity

/** The device storage as a screen sees it. */
class StorageUtils(val activity: Activity)
