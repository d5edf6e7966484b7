/*
 * Tests the voice pipeline with the stub codecs and bundle. AudioDecoder turns a stereo WAV into
 * mono. OnDeviceVoices.build picks one clip and writes a voice.json that OnDeviceTts can speak
 * with. train needs a built voice and four clips, lowers the loss and changes the synthesized
 * audio.
 */
package com.dradarel.story

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun build() = OnDeviceVoices.build(ctx, "MOTHER", Speakers.clips(ctx, "MOTHER"), 2) { _, _ -> }

    @Test
    fun decodesAStereoRecordingToMono() {
        val file = File(ctx.filesDir, "stereo.m4a")
        val pcm = java.nio.ByteBuffer.allocate(4000).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // Each frame is left 16384 and right −8192, so the mono mean is 4096, which divided by
        // 32768 is 0.125.
        repeat(1000) { pcm.putShort(16384).putShort(-8192) }
        // Header: PCM format 1, 2 channels, 22050 Hz, byte rate 22050 × 4 = 88200, block 4, 16
        // bits and 4000 data bytes, so 1000 frames.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(4036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(22050).putInt(88200).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(4000)
        file.writeBytes(header.array() + pcm.array())
        val decoded = AudioDecoder.decode(file)
        assertEquals(22050, decoded.sampleRate)
        assertEquals(1000, decoded.samples.size)
        assertEquals(0.125f, decoded.samples[500], 1e-6f)
    }

    @Test
    fun buildsAVoiceFromTheClipNearestSevenSecondsAndSpeaksWithIt() {
        // Clips of 2, 6 and 9 seconds are written; the 6-second one is nearest seven, so build
        // uses step 1 and the phones of SCRIPT[1].
        Fixtures.record(ctx, 0, 2f)
        Fixtures.record(ctx, 1, 6f)
        Fixtures.record(ctx, 2, 9f)
        val info = build()
        assertEquals(6f, info.seconds, 0.01f)
        val base = OnDeviceTts.bundleDir(ctx, OnDeviceVoices.BASE_BUNDLE_URL)
        val voice = JSONObject(File(OnDeviceVoices.localDir(ctx, "MOTHER"), "voice.json").readText())
        // ref_texts.json maps each script line to its phones; the voice must store exactly the
        // chosen line's entry.
        assertEquals(JSONObject(File(base, "ref_texts.json").readText()).getJSONArray(Speakers.SCRIPT[1]).toString(),
            voice.getJSONArray("ref_phones").toString())
        assertEquals(info.promptTokens, voice.getJSONArray("prompt_semantic").length())
        val sel = OnDeviceVoices.selectionFor(ctx, "local:MOTHER")!!
        OnDeviceTts(base, 2, sel.voiceDir!!).use { assertTrue(it.synthesize(longArrayOf(12, 33, 6, 40)).audio.isNotEmpty()) }

        // Without a usable clip the build fails and the voice stays as it was.
        val before = File(sel.voiceDir, "voice.json").readText()
        // With steps 1 and 2 removed, only the 2-second clip remains, which is below the 3-second
        // minimum.
        Speakers.recording(ctx, "MOTHER", 1).delete()
        Speakers.recording(ctx, "MOTHER", 2).delete()
        val error = assertThrows(IllegalStateException::class.java) { build() }
        assertEquals("3~12초 길이의 단계별 녹음이 필요해요. 대본을 또박또박 다시 녹음해 주세요.", error.message)
        assertEquals(before, File(sel.voiceDir, "voice.json").readText())
    }

    @Test
    fun trainingNeedsAVoiceAndFourClipsThenChangesHowTheVoiceSpeaks() {
        val statuses = mutableListOf<String>()
        val train = { OnDeviceVoices.train(ctx, "MOTHER", Speakers.clips(ctx, "MOTHER"), 2) { s, _ -> statuses += s } }
        // Training before any build fails first; after a build from three clips it fails again and
        // names the count.
        assertEquals("먼저 ‘목소리 만들기’를 해 주세요.", assertThrows(IllegalStateException::class.java) { train() }.message)
        (0..2).forEach { Fixtures.record(ctx, it, 4f + it) }
        build()
        assertEquals("학습하려면 단계별 녹음이 4개 이상 필요해요 (지금 3개).",
            assertThrows(IllegalStateException::class.java) { train() }.message)
        Fixtures.record(ctx, 3, 5f)
        val base = OnDeviceTts.bundleDir(ctx, OnDeviceVoices.BASE_BUNDLE_URL)
        val dir = OnDeviceVoices.localDir(ctx, "MOTHER")
        // A fixed seed makes the audio before and after training comparable, so any difference
        // comes from the trained adapters.
        val speak = { OnDeviceTts(base, 2, dir).use { it.synthesize(longArrayOf(12, 33, 6, 40), seed = 7).audio } }
        val before = speak()

        val info = train()
        // Four clips give four steps per epoch.
        val steps = OnDeviceVoices.TRAIN_EPOCHS * 4
        assertEquals(steps, info.steps)
        assertTrue(info.lastLoss.isFinite() && info.lastLoss < info.firstLoss)
        assertTrue(statuses.any { it.startsWith("학습 중 $steps/$steps 단계 · 손실 ") })
        assertEquals(96, LoraAdapters.readAdapters(dir)!!.size)
        assertTrue(OnDeviceVoices.isTrained(ctx, "MOTHER"))
        assertTrue(JSONObject(File(dir, "voice.json").readText()).getString("voice_id").startsWith("local-lora-"))
        assertFalse(before.contentEquals(speak()))
    }
}
