/*
 * Decodes the first audio track of a file into mono float PCM. decode picks a track, then feeds
 * compressed samples from MediaExtractor into a MediaCodec decoder and drains decoded buffers in
 * the same loop, averaging each interleaved frame into one sample. Output-format events update the
 * sample rate, the channel count and whether samples arrive as float32 or 16-bit. Once a track is
 * chosen, the finally block releases both the codec and the extractor on every exit.
 */
package com.dradarel.story

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder

/**
 * 오디오 파일을 PCM float로 디코드한다.
 * MediaCodec으로 읽고, 채널은 모노로 믹스다운한다.
 */
object AudioDecoder {

    /**
     * seconds is plain float division. For example, 48000 samples at 16000 Hz gives 3.0.
     */
    class Pcm(val samples: FloatArray, val sampleRate: Int) {
        val seconds: Float get() = samples.size.toFloat() / sampleRate
    }

    fun decode(file: File): Pcm {
        val extractor = MediaExtractor()
        extractor.setDataSource(file.path)
        var track = -1
        // The first track whose MIME starts with "audio/" wins, and tracks without a MIME string
        // are skipped.
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) { track = i; break }
        }
        // The extractor is released here because the try/finally that releases it starts only
        // after a track is chosen.
        if (track < 0) { extractor.release(); throw IllegalArgumentException("오디오가 없는 파일이에요.") }
        var codec: MediaCodec? = null
        try {
            extractor.selectTrack(track)
            val inFormat = extractor.getTrackFormat(track)

            // These container values are only a starting guess, since INFO_OUTPUT_FORMAT_CHANGED
            // can replace them.
            var sampleRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            codec = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME)!!)
            // The capacity is based on the initial rate, so 44100 Hz reserves 529,200 slots. The
            // list still grows past that, and each element is a boxed Float.
            val out = ArrayList<Float>(sampleRate * 12)      // ≈12초 초기 용량

            codec.configure(inFormat, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            // Once end of stream is queued, no more input is fed, but output keeps draining until
            // the decoder returns the EOS flag.
            var sawInEnd = false
            // Samples are treated as 16-bit unless the reported output format says PCM_FLOAT.
            var floatOut = false                          // PCM 16bit / float32 구분

            // Each pass makes one input attempt and one output attempt, and each may wait up to
            // TIMEOUT_US.
            while (true) {
                if (!sawInEnd) {
                    val ii = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val size = extractor.readSampleData(buf, 0)
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer carrying only the EOS flag is queued.
                        if (size < 0) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInEnd = true
                        } else {
                            codec.queueInputBuffer(ii, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val oi = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = codec.outputFormat
                        sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // A missing encoding key leaves floatOut false, so the buffer is read as
                        // 16-bit shorts.
                        floatOut = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            f.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                            android.media.AudioFormat.ENCODING_PCM_FLOAT
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (oi >= 0) {
                        // Native order is required so that the float and short views read the
                        // decoder's bytes correctly.
                        val ob = codec.getOutputBuffer(oi)!!.order(ByteOrder.nativeOrder())
                        // Position and limit bound the valid bytes, and the asFloatBuffer and
                        // asShortBuffer views start at that position.
                        ob.position(info.offset)
                        ob.limit(info.offset + info.size)
                        // 인터리브 다채널 → 모노 평균
                        if (floatOut) {
                            val fb = ob.asFloatBuffer()
                            // Any trailing values fewer than one frame are skipped. For example, a
                            // stereo 16-bit frame (16384, -16384) gives (0.5 + -0.5) / 2 = 0.
                            while (fb.remaining() >= channels) {
                                var s = 0f
                                repeat(channels) { s += fb.get() }
                                out.add(s / channels)
                            }
                        } else {
                            val sb = ob.asShortBuffer()
                            while (sb.remaining() >= channels) {
                                var s = 0f
                                repeat(channels) { s += sb.get() / 32768f }
                                out.add(s / channels)
                            }
                        }
                        codec.releaseOutputBuffer(oi, false)
                        // The EOS buffer's own samples are added before the loop exits.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
            // The rate returned is the last one the decoder reported.
            return Pcm(out.toFloatArray(), sampleRate)
        } finally {
            codec?.release(); extractor.release()
        }
    }

    /**
     * Both dequeue calls wait at most 10 ms.
     */
    private const val TIMEOUT_US = 10_000L
}
