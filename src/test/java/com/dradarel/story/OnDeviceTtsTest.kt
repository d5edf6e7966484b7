/*
 * Runs OnDeviceTts against the stub server's base bundle. Download must verify each file, resume
 * .part files, leave intact files untouched, and prune stale models while keeping bench output.
 * Synthesis must repeat exactly for the same phones, and writeWav must produce a 16-bit mono WAV.
 */
package com.dradarel.story

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OnDeviceTtsTest {
    private val dir = Files.createTempDirectory("bundle").toFile()

    private fun download() = OnDeviceTts.download(OnDeviceVoices.BASE_BUNDLE_URL, dir) { _, _ -> }

    @Test
    fun downloadVerifiesResumesAndPrunes() {
        // old.onnx is not in the bundle and must be pruned, while bench_0.wav must survive.
        File(dir, "old.onnx").writeText("stale")
        File(dir, "bench_0.wav").writeText("kept")
        download()
        assertTrue(File(dir, "manifest.json").exists() && File(dir, "t2s_step.onnx").exists())
        assertFalse(File(dir, "old.onnx").exists())
        assertTrue(File(dir, "bench_0.wav").exists())

        // An unchanged mtime later shows that an intact file is not downloaded again.
        val vits = File(dir, "vits.onnx").apply { setLastModified(1_000_000L) }
        val ge = File(dir, "ge_enc.onnx")
        val bytes = ge.readBytes()
        val part = File(dir, "ge_enc.onnx.part")
        ge.delete()
        // Half of ge_enc.onnx left as .part must be completed to the same bytes.
        part.writeBytes(bytes.copyOf(bytes.size / 2))
        download()
        assertArrayEquals(bytes, ge.readBytes())
        assertEquals(1_000_000L, vits.lastModified())

        // A whole .part left before its check and rename is kept, not fetched past its end.
        ge.delete()
        part.writeBytes(bytes)
        download()
        assertArrayEquals(bytes, ge.readBytes())

        // A kept prefix that is wrong shows that only the rest was fetched (Range) and is caught.
        ge.delete()
        // A zeroed prefix yields a whole file with the wrong content, so the check fails with the
        // Korean message and the .part is deleted.
        part.writeBytes(ByteArray(bytes.size - 10))
        val error = assertThrows(IllegalStateException::class.java) { download() }
        assertEquals("ge_enc.onnx 파일이 손상되었습니다. 다시 시도해 주세요.", error.message)
        assertFalse(part.exists())
    }

    @Test
    fun synthesisIsRepeatableAndFollowsThePhones() {
        download()
        val bench = JSONArray(File(dir, "bench.json").readText())
        val phones = { i: Int -> bench.getJSONObject(i).getJSONArray("phones").let { a -> LongArray(a.length()) { a.getLong(it) } } }
        OnDeviceTts(dir, 2).use { tts ->
            val first = tts.synthesize(phones(0))
            assertTrue(first.tokens > 1 && first.audio.size > tts.sampleRate / 2)
            assertArrayEquals(first.audio, tts.synthesize(phones(0)).audio, 0f)
            assertFalse(first.audio.contentEquals(tts.synthesize(phones(1)).audio))

            val wav = File(dir, "out.wav")
            // Three samples make 6 data bytes plus the 44-byte header, 50 bytes in all; the RIFF
            // size is 50 − 8 = 42, the byte rate is rate × 2 for mono 16-bit audio, and −2 is
            // clipped to −32767.
            OnDeviceTts.writeWav(wav, floatArrayOf(0f, 1f, -2f), tts.sampleRate)
            val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals(50, wav.length())
            assertEquals("RIFF", String(wav.readBytes(), 0, 4))
            assertEquals(42, b.getInt(4))
            assertEquals(tts.sampleRate, b.getInt(24))
            assertEquals(tts.sampleRate * 2, b.getInt(28))
            assertEquals(6, b.getInt(40))
            assertEquals(listOf<Short>(0, 32767, -32767), listOf(b.getShort(44), b.getShort(46), b.getShort(48)))
        }
    }
}
