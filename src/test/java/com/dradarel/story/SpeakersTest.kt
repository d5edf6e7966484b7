/*
 * Exercises Speakers' stored list and files under Robolectric. It covers the default speakers, the
 * name used for a blank one, the five-speaker limit and renames that ignore blank names. It also
 * covers deleting a speaker's recordings, texts and voice folder, and the one-time migration of
 * old recording step numbers.
 */
package com.dradarel.story

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeakersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun speakerListKeepsDefaultsLimitAndNames() {
        assertEquals(listOf(Speaker("MOTHER", "엄마"), Speaker("FATHER", "아빠")), Speakers.load(ctx))
        // A blank name becomes 가족; with the two defaults this is the third of five allowed
        // speakers.
        val added = Speakers.add(ctx, "  ")
        assertEquals("가족", added.name)
        Speakers.add(ctx, "할머니")
        Speakers.add(ctx, "삼촌")
        // Five speakers now exist, so the sixth add throws.
        val error = assertThrows(IllegalArgumentException::class.java) { Speakers.add(ctx, "이모") }
        assertEquals("목소리는 5명까지 만들 수 있어요.", error.message)
        Speakers.rename(ctx, added.id, " 할아버지 ")
        // Names are trimmed, and a blank rename leaves 엄마 unchanged.
        Speakers.rename(ctx, "MOTHER", " ")
        assertEquals(listOf("엄마", "아빠", "할아버지", "할머니", "삼촌"), Speakers.load(ctx).map { it.name })
    }

    @Test
    fun deleteRemovesRecordingsTextsAndVoice() {
        Speakers.recording(ctx, "FATHER", 3).writeText("audio")
        Speakers.saveText(ctx, "FATHER", 3)
        assertEquals(Speakers.SCRIPT[3], Speakers.textFor(ctx, "FATHER", 3))
        val voice = File(OnDeviceVoices.localDir(ctx, "FATHER").apply { mkdirs() }, "voice.json").apply { writeText("{}") }
        Speakers.delete(ctx, "FATHER")
        assertEquals(listOf("MOTHER"), Speakers.load(ctx).map { it.id })
        assertFalse(Speakers.recording(ctx, "FATHER", 3).exists())
        assertFalse(File(ctx.filesDir, "voice_FATHER_3.txt").exists())
        assertFalse(voice.exists())
    }

    @Test
    fun migrationMovesOldOutroOnceAndLabelsOldLines() {
        // An old step 7 file is moved to step 9 with SCRIPT[9] as its text, and an old step 2 file
        // with no saved text gets a fixed older line.
        Speakers.recording(ctx, "MOTHER", 7).writeText("old outro")
        Speakers.recording(ctx, "MOTHER", 2).writeText("old intro")
        Speakers.migrateOldRecordings(ctx)
        assertEquals("old outro", Speakers.recording(ctx, "MOTHER", 9).readText())
        assertFalse(Speakers.recording(ctx, "MOTHER", 7).exists())
        assertEquals(Speakers.SCRIPT[9], Speakers.textFor(ctx, "MOTHER", 9))
        assertEquals("엄마가 들려주는 신비롭고 따뜻한 동화 나라로 함께 여행을 떠나보자.", Speakers.textFor(ctx, "MOTHER", 2))
        // Once step 7 has its own saved text, a second migration leaves both step 7 and step 9
        // alone.
        Speakers.recording(ctx, "MOTHER", 7).writeText("new step 7")
        Speakers.saveText(ctx, "MOTHER", 7)
        Speakers.migrateOldRecordings(ctx)
        assertEquals("old outro", Speakers.recording(ctx, "MOTHER", 9).readText())
        assertTrue(Speakers.recording(ctx, "MOTHER", 7).exists())
    }
}
