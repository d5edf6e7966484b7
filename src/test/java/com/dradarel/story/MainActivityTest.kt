/*
 * Drives MainActivity through the Compose test rule under Robolectric: importing EPUBs with the
 * picker, managing speakers, recording steps, building and training a voice, rendering a book and
 * running the benchmark. The stub server receives the crash and benchmark reports. A TestWatcher
 * runs before the activity rule, so the permission and any planted crash file exist before the
 * activity starts.
 */
package com.dradarel.story

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Order 0 makes this run before the order-1 rule launches the activity; tests whose names
     * start with "start" get a crash file that is to be sent at launch.
     */
    @get:Rule(order = 0)
    val before = object : TestWatcher() {
        override fun starting(description: Description) {
            shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
            if (description.methodName.startsWith("start")) {
                File(ctx.filesDir, "last_crash.txt").writeText("thread=main\njava.lang.RuntimeException: crash before start")
            }
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun click(text: String, index: Int = 0) =
        app.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun waitForText(text: String) = app.waitUntil(120_000) {
        app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pickBook(file: File) {
        click("EPUB 불러오기")
        val shadow = shadowOf(app.activity)
        // Answers the pending picker request with a file URI, the way the system picker returns
        // its choice.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.waitForIdle()
    }

    private val book = Fixtures.epub("""<itemref idref="c1"/>""",
        "OEBPS/text/c1.xhtml" to "<html><body><p>호랑이가 나타났어요!</p><p>오누이는 하늘로 올라갔어요.</p></body></html>")

    private fun playerState() = shadowOf(app.activity.player).state

    @Test
    fun startShowsTheScreenAndSendsTheLastCrash() {
        app.onNodeWithText("EPUB 불러오기").assertExists()
        Fixtures.waitFor { !File(ctx.filesDir, "last_crash.txt").exists() }
        assertTrue(Fixtures.reports("crash-report.example").any { it.getString("trace").contains("crash before start") })
    }

    @Test
    fun importsAnEpubThroughThePicker() {
        // A non-zip file must bring up an error that mentions zip before the valid book is loaded.
        pickBook(File.createTempFile("broken", ".epub").apply { writeText("not a zip") })
        assertTrue(app.onAllNodesWithText("zip", substring = true).fetchSemanticsNodes().isNotEmpty())
        pickBook(book)
        app.onNodeWithText("토끼와 거북이").assertExists()
        app.onNodeWithText("오누이는 하늘로 올라갔어요.").assertExists()
    }

    @Test
    fun addsRenamesAndDeletesSpeakers() {
        app.onNodeWithText("이름").performTextReplacement("할머니")
        click("목소리 추가")
        app.onNodeWithText("이름").performTextReplacement("이모")
        // The field now reads 이모, and index 2 is the third speaker's rename button, so 할머니 becomes
        // 이모.
        click("이름 바꾸기", 2)
        assertEquals(listOf("엄마", "아빠", "이모"), Speakers.load(ctx).map { it.name })
        // The field still holds 이모, so two adds reach the limit of five and the third one shows
        // the limit message.
        click("목소리 추가")
        click("목소리 추가")
        click("목소리 추가")
        waitForText("목소리는 5명까지 만들 수 있어요.")
        // Index 1 is 아빠's delete button.
        click("삭제", 1)
        assertEquals(listOf("엄마", "이모", "이모", "이모"), Speakers.load(ctx).map { it.name })
    }

    @Test
    fun recordsAStepIntoItsFileAndSavesTheLine() {
        // The button labelled 녹음 2 records step index 1, as the expected path and SCRIPT[1] show.
        click("녹음 2")
        val recorder = shadowOf(app.activity.recorder)
        assertEquals(Speakers.recording(ctx, "MOTHER", 1).path, recorder.outputPath)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        click("정지")
        assertEquals(Speakers.SCRIPT[1], File(ctx.filesDir, "voice_MOTHER_1.txt").readText())
    }

    @Test
    fun buildsThenTrainsAVoiceFromRecordings() {
        (0..3).forEach { Fixtures.record(ctx, it, 5f + it) }
        // Four clips of 5 to 8 seconds were written above, enough for both the build and the
        // four-clip training step.
        click("내 목소리 만들기")
        waitForText("완료")
        assertTrue(OnDeviceVoices.hasLocal(ctx, "MOTHER"))
        app.onAllNodesWithText("엄마")[2].assertExists()
        click("학습")
        waitForText("엄마 · 학습됨")
        app.onNodeWithText("완료").assertExists()
    }

    @Test
    fun rendersTheBookWithAChosenVoiceAndPlaysAParagraph() {
        // Points the on-device bundle URL at the stub server's published bundle.
        ctx.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("ondevice_bundle_url", Fixtures.PUBLISHED).commit()
        pickBook(book)
        click("발행된 목소리")
        click("책 만들기")
        waitForText("책 전체가 준비됐어요")
        app.onNodeWithText("2/2 문단 준비됨").assertExists()
        // The book has two paragraphs, so 듣기 2 plays the second rendered file.
        click("듣기 2")
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState())
    }

    @Test
    fun benchmarkMakesARowPerSentenceAndReports() {
        app.onNodeWithText("모델 번들 주소 (https://…)").performTextReplacement(Fixtures.PUBLISHED)
        click("벤치마크 시작")
        waitForText("완료 · 평균 RTF")
        // The benchmark gives one row with a 재생 button per sentence, three here, and the last one
        // is played.
        assertEquals(3, app.onAllNodesWithText("재생").fetchSemanticsNodes().size)
        click("재생", 2)
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState())
        // The report names the bundle by the last path segment of its URL.
        val report = Fixtures.reports("bench.example").last()
        assertEquals("published-20261201", report.getString("bundle"))
        assertEquals(3, report.getJSONArray("results").length())
    }
}
