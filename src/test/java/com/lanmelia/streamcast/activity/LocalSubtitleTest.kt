package com.lanmelia.streamcast.activity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalSubtitleTest {

    @Test
    fun listsSubtitleFilesOnly() {
        LocalFiles.create()
        val act = Robolectric.buildActivity(LocalSubtitle::class.java).setup().get()
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(setOf("a.srt", "b.vtt"), act.adapter.items.map { it.title }.toSet())
        // Name Z-A
        act.sortIndex = 2
        LocalSubtitle.refreshList(act)
        assertEquals(listOf("b.vtt", "a.srt"), act.adapter.items.map { it.title })
    }
}
