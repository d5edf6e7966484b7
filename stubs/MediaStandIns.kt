/*
 * Stand-in for the device's audio codecs under Robolectric, the app's host here (a device part,
 * not rebuilt). Registered as shadows in src/test/resources/robolectric.properties, so the tests
 * and the start run both use them:
 *  - WavMediaExtractor: a recording file opened with MediaExtractor gets one audio/raw track
 *    with the rate and channel count of its WAV header and its 16-bit PCM body as samples, and
 *    a PCM pass-through decoder is registered with ShadowMediaCodec.
 *  - WavMediaPlayer: a WAV file handed to MediaPlayer gets media info with its real duration.
 * Recordings made here hold WAV content (the device's MediaRecorder would write AAC).
 */
package com.dradarel.story.stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A WAV file's format and PCM body; null when the file is no 16-bit PCM WAV. */
class Wav(val sampleRate: Int, val channels: Int, val pcm: ByteArray) {
    val millis: Int get() = (pcm.size.toLong() * 1000 / (2 * channels * sampleRate)).toInt()

    companion object {
        fun read(file: File): Wav? {
            if (!file.isFile) return null
            val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return null
            var pos = 12
            var rate = 0
            var channels = 0
            while (pos + 8 <= b.limit()) {
                val id = b.getInt(pos)
                val size = b.getInt(pos + 4)
                if (id == 0x20746d66 && b.getShort(pos + 8).toInt() == 1 && b.getShort(pos + 22).toInt() == 16) {
                    channels = b.getShort(pos + 10).toInt()
                    rate = b.getInt(pos + 12)
                } else if (id == 0x61746164 && rate > 0) {
                    val end = minOf(b.limit(), pos + 8 + size)
                    return Wav(rate, channels, b.array().copyOfRange(pos + 8, end))
                }
                pos += 8 + size + (size and 1)
            }
            return null
        }
    }
}

@Implements(MediaExtractor::class)
class WavMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        // Only a 16-bit PCM WAV file gets a track here, always audio/raw with a pass-through
        // decoder; on a device, MediaExtractor also opens compressed recordings such as AAC in
        // MP4.
        Wav.read(File(path))?.let { wav ->
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channels)
            addTrack(DataSource.toDataSource(path), format, wav.pcm)
            ShadowMediaCodec.addDecoder(
                MediaFormat.MIMETYPE_AUDIO_RAW,
                ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { input, output -> output.put(input) },
            )
        }
        super.setDataSource(path)
    }

    private companion object {
        const val BUFFER_BYTES = 16384
    }
}

@Implements(MediaPlayer::class)
class WavMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        // Only a 16-bit PCM WAV file gets a duration here, while Android's MediaPlayer also plays
        // compressed audio such as AAC.
        Wav.read(File(path))?.let { addMediaInfo(DataSource.toDataSource(path), MediaInfo(it.millis, 0)) }
        super.setDataSource(path)
    }
}
