/*
 * Renders a three-paragraph story to WAV files with OnDeviceBook. start skips paragraphs whose
 * files already exist and reports each newly ready index through its callback. When stop is called
 * from that callback, rendering halts after the current paragraph.
 */
package com.dradarel.story

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnDeviceBookTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val story = Story("해님 달님", listOf("옛날 옛적에 오누이가 살았어요. 엄마는 떡을 팔러 갔어요.", "호랑이가 나타났어요!", "오누이는 하늘로 올라갔어요."))

    @Test
    fun rendersEachParagraphOnceAndStopsBetweenParagraphs() {
        ctx.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("ondevice_bundle_url", Fixtures.PUBLISHED).commit()
        val sel = OnDeviceVoices.selectionFor(ctx, "server")!!
        val book = OnDeviceBook(ctx)
        book.attach(story, sel)
        assertEquals(0, book.readyCount)
        val ready = mutableListOf<Int>()
        // run starts rendering from paragraph 0, records each ready index, calls onReady, then
        // polls until running turns false.
        val run = { onReady: (Int) -> Unit -> book.start(story, sel, 0) { ready += it; onReady(it) }; Fixtures.waitFor { !book.running } }
        run {}
        assertEquals("책 전체가 준비됐어요. 인터넷 없이 들을 수 있어요.", book.status)
        assertEquals(listOf(0, 1, 2), ready)
        val files = (0..2).map { book.fileFor(it)!! }
        assertEquals(listOf("p_0000.wav", "p_0001.wav", "p_0002.wav"), files.map { it.name })
        assertTrue(File(files[0].parentFile, "phonemes.json").exists())
        // The first paragraph has two sentences and a gap between them: longer than one sentence alone.
        assertTrue(files[0].length() > files[1].length())

        files[1].delete()
        ready.clear()
        run {}
        // Only the deleted second file is rendered again.
        assertEquals(listOf(1), ready)

        files.forEach(File::delete)
        ready.clear()
        // Stopping inside the first callback leaves only paragraph 0 done, and the status tells
        // the user that a new press resumes.
        run { book.stop() }
        assertEquals(listOf(0), ready)
        assertEquals("중지했어요. 다시 누르면 이어서 만들어요.", book.status)
    }
}
