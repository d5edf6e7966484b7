/*
 * Builds a local voice profile from a short reference recording. The audio's length is checked and
 * loud peaks are scaled down, then it is resampled to 16 kHz and 32 kHz. Two ONNX models from
 * baseDir turn it into semantic codes and a float embedding. Both results go to outDir under
 * temporary names and are renamed at the end. One set of session options serves both models and is
 * closed in the finally block.
 */
package com.dradarel.story

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OnDeviceVoiceBuilder(private val baseDir: File, private val threads: Int) {

    companion object {
        const val MIN_SECONDS = 3f
        const val MAX_SECONDS = 12f

        // Windowed-sinc resampler (Hann window, 16 zero crossings on each side).
        fun resample(x: FloatArray, from: Int, to: Int): FloatArray {
            // Equal rates still return a copy, so callers never share the input array.
            if (from == to) return x.copyOf()
            val ratio = to.toDouble() / from.toDouble()
            // Cutoff as a fraction of the input Nyquist: 48000 to 16000 gives ratio 1/3 and fc ≈
            // 0.323, while upsampling keeps fc at 0.97.
            val fc = min(1.0, ratio) * 0.97
            val zeroCrossings = 16
            // Kernel half-width in input samples, widened as the cutoff drops: 16 / 0.323 ≈ 49.5.
            val taps = zeroCrossings / fc
            // Length is floored, e.g. 48000 samples at 44100 to 16000 gives 17414.
            val outLen = floor(x.size * ratio).toInt()
            val y = FloatArray(outLen)
            for (i in 0 until outLen) {
                // Output sample i sits at fractional input position t, e.g. i=10 at ratio 1/3
                // gives t=30.
                val t = i / ratio
                val left = max(0, ceil(t - taps).toInt())
                val right = min(x.size - 1, floor(t + taps).toInt())
                var acc = 0.0
                for (n in left..right) {
                    val u = t - n
                    val s = if (u == 0.0) 1.0 else sin(fc * PI * u) / (fc * PI * u)
                    val win = cos(u * PI / taps)
                    // Multiplying by fc keeps unit DC gain, and the raised cosine tapers the sinc
                    // to zero at |u| = taps.
                    acc += x[n] * fc * s * (win * 0.5 + 0.5)
                }
                y[i] = acc.toFloat()
            }
            return y
        }
    }

    class Info(val promptTokens: Int, val seconds: Float, val millis: Long)

    @Throws(OrtException::class, IOException::class, JSONException::class)
    fun build(pcm: FloatArray, sampleRate: Int, refPhones: LongArray, outDir: File): Info {
        val dur = pcm.size.toFloat() / sampleRate
        /**
         * A duration outside 3 to 12 seconds throws IllegalArgumentException with a user-facing
         * message.
         */
        require(dur in MIN_SECONDS..MAX_SECONDS) {
            "기준 녹음은 ${MIN_SECONDS.toInt()}~${MAX_SECONDS.toInt()}초여야 해요 (지금 %.1f초).".format(dur)
        }
        val t0 = System.currentTimeMillis()

        var peak = 0f
        for (v in pcm) peak = maxOf(peak, abs(v))
        /**
         * Division is capped at 2: a peak of 1.5 becomes 1.0, but a peak of 4 only halves to 2.
         * Input within ±1 is used as is.
         */
        val scaled = if (peak > 1f) FloatArray(pcm.size) { pcm[it] / minOf(2f, peak) } else pcm

        val wav16 = resample(scaled, sampleRate, 16000)
        val wav32 = resample(scaled, sampleRate, 32000)
        // Trailing silence (0.6 s at 16 kHz) for the semantic encoder input.
        val pad = 9600
        /**
         * copyOf fills the added 9600 samples with zeros.
         */
        val wav16Padded = wav16.copyOf(wav16.size + pad)

        val env = OrtEnvironment.getEnvironment()
        val so = OrtSession.SessionOptions().apply { setIntraOpNumThreads(threads) }
        so.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)

        try {
            val ssl = env.createSession(File(baseDir, "ssl_codes.onnx").path, so).use { s ->
                OnnxTensor.createTensor(env, FloatBuffer.wrap(wav16Padded), longArrayOf(1, wav16Padded.size.toLong())).use { input ->
                    s.run(mapOf("wav16k" to input)).use { res ->
                        val t = res[0] as OnnxTensor
                        // The code count is read from the first output dimension.
                        val n = t.info.shape[0].toInt()
                        val out = LongArray(n); t.longBuffer.get(out)
                        out
                    }
                }
            }

            val (ge, geShape) = env.createSession(File(baseDir, "ge_enc.onnx").path, so).use { s ->
                OnnxTensor.createTensor(env, FloatBuffer.wrap(wav32), longArrayOf(1, wav32.size.toLong())).use { input32 ->
                    OnnxTensor.createTensor(env, FloatBuffer.wrap(wav16), longArrayOf(1, wav16.size.toLong())).use { input16 ->
                        s.run(mapOf("wav32k" to input32, "wav16k" to input16)).use { res ->
                            val t = res[0] as OnnxTensor
                            // The element count is the product of all dimensions, and the shape is
                            // kept for voice.json.
                            val n = t.info.shape.fold(1L) { a, b -> a * b }.toInt()
                            val data = FloatArray(n); t.floatBuffer.get(data)
                            data to t.info.shape
                        }
                    }
                }
            }

            outDir.mkdirs()
            val geBin = File(outDir, "ge.bin.tmp").also { f ->
                val bb = ByteBuffer.allocate(ge.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                for (v in ge) bb.putFloat(v)
                f.writeBytes(bb.array())
            }
            val manifest = JSONObject(File(baseDir, "manifest.json").readText())
            val voiceJson = File(outDir, "voice.json.tmp").apply {
                writeText(
                    JSONObject()
                        .put("ref_phones", JSONArray(refPhones.toList()))
                        .put("prompt_semantic", JSONArray(ssl.toList()))
                        .put("ge_shape", JSONArray(geShape.toList()))
                        .put("voice_id", "local-${System.currentTimeMillis()}")
                        .put("base_bundle", manifest.optString("bundle_id"))
                        .toString()
                )
            }
            // Renaming happens only after both files are fully written, so an earlier exception
            // leaves nothing under the final names from this call.
            geBin.renameTo(File(outDir, "ge.bin"))
            voiceJson.renameTo(File(outDir, "voice.json"))

            // Millis covers resampling, both model runs and the file writes.
            return Info(ssl.size, dur, System.currentTimeMillis() - t0)
        } finally {
            // The sessions and tensors are already closed by their use blocks.
            so.close()
        }
    }
}
