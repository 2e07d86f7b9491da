/*
 * Polls every 100 ms, at most 100 times (about 10 s), and stops early once a resume is pending or
 * the base URL is set. When the wait times out with neither, nothing is cast.
 */
package com.lanmelia.streamcast.activity

import kotlinx.coroutines.delay

/**
 * MusicCastPlayer's waitForCast coroutine: a new queue waits (up to 10 s) for the local server's
 * base URL, then goes to the device; a resumed cast is only synced.
 */
suspend fun waitForCast(activity: MusicCastPlayer) {
    var tries = 0
    // tries++ compares the old value, so tries 0 to 99 pass and the loop sleeps at most 100 times.
    while (!activity.resumePending && activity.mediaBaseUrl == null && tries++ < 100) delay(100)
    if (activity.resumePending || activity.mediaBaseUrl != null) MusicCastPlayer.loadQueueToCast(activity)
}
