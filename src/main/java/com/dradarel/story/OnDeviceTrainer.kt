package com.dradarel.story

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.OrtTrainingSession
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * On-device LoRA fine-tuning. Pipeline:
 *
 *   1. [semanticTokens] — runs the ssl_codes.onnx graph on a clip resampled to
 *      16 kHz and returns its semantic codes.
 *   2. [train] — training steps with `x`, `y`, `attn_mask` and `targets` inputs
 *      over the [phones | semantic] sequence.
 *   3. The trained adapters are written through [LoraAdapters.writeAdapters].
 *
 * Every ORT session, result and input tensor is closed right after use.
 */
class OnDeviceTrainer(private val baseDir: File, private val threads: Int) {

    companion object {
        private const val EOS = 1024L
    }

    /** Semantic codes of a clip, computed by ssl_codes.onnx on 16 kHz audio. */
    fun semanticTokens(pcm: FloatArray, sampleRate: Int): LongArray {
        val wav16k = OnDeviceVoiceBuilder.resample(pcm, sampleRate, 16000)
        val env = OrtEnvironment.getEnvironment()
        val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(threads) }
        val session = opts.use { env.createSession(File(baseDir, "ssl_codes.onnx").path, it) }
        return session.use { sess ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(wav16k),
                longArrayOf(1, wav16k.size.toLong())).use { x ->
                sess.run(mapOf("wav16k" to x)).use { out ->
                    val t = out[0] as OnnxTensor
                    // The output is read as one-dimensional, with its length taken from the first
                    // dimension.
                    val toks = LongArray(t.info.shape[0].toInt())
                    t.longBuffer.get(toks)
                    toks
                }
            }
        }
    }

    /** One training sample: the model's `x` (phones) and `y` (semantic tokens). */
    class Sample(val phones: LongArray, val semantic: LongArray)

    class Info(val steps: Int, val millis: Long, val firstLoss: Float, val lastLoss: Float)

    /**
     * Fine-tune on [samples] for [epochs] passes, then write the adapters through
     * [LoraAdapters.writeAdapters] under [outDir].
     */
    fun train(
        samples: List<Sample>,
        epochs: Int,
        lr: Float,
        outDir: File,
        onProgress: (step: Int, total: Int, lastLoss: Float) -> Unit,
    ): Info {
        val env = OrtEnvironment.getEnvironment()
        val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(threads) }
        /**
         * For example, 10 samples over 3 epochs gives 30 steps and 30 progress calls.
         */
        val total = samples.size * epochs
        val t0 = System.currentTimeMillis()
        var first = Float.NaN
        var last = Float.NaN
        opts.use { env.createTrainingSession(
            File(baseDir, "lora_checkpoint").path,
            File(baseDir, "lora_training_model.onnx").path,
            null,
            File(baseDir, "lora_optimizer_model.onnx").path,
            it,
        ) }.use { tr ->
            tr.setLearningRate(lr)
            var step = 0
            var adapters: Map<String, FloatArray> = emptyMap()
            // With an empty sample list no step runs, and the capture pass then throws on
            // samples.first().
            repeat(epochs) {
                for (s in samples) {
                    withInputs(env, s) { ins ->
                        tr.trainStep(ins).use { out ->
                            val loss = (out[0] as OnnxTensor).floatBuffer.get(0)
                            // NaN marks an unset first loss, so a NaN loss is replaced by the next
                            // step's loss.
                            if (first.isNaN()) first = loss
                            last = loss
                        }
                    }
                    tr.optimizerStep()
                    // Clears gradients so they don't accumulate into the next sample's step.
                    tr.lazyResetGrad()
                    step++
                    onProgress(step, total, last)
                }
            }
            // Capture the final adapter weights.
            withInputs(env, samples.first()) { ins ->
                tr.trainStep(ins).use { adapters = readAdapters(tr, it) }
            }
            // The capture pass ran a train step without an optimizer step, so the weights are
            // unchanged; this discards its gradients.
            tr.lazyResetGrad()
            LoraAdapters.writeAdapters(adapters, outDir)
            return Info(step, System.currentTimeMillis() - t0, first, last)
        }
    }

    /** Builds the inputs for [s], hands them to [block] and closes them afterwards. */
    private fun withInputs(env: OrtEnvironment, s: Sample, block: (Map<String, OnnxTensor>) -> Unit) {
        val ins = inputs(env, s)
        try {
            block(ins)
        } finally {
            // Runs even when the step throws, so tensors are never left open.
            for (t in ins.values) t.close()
        }
    }

    // ── inputs (created per step, closed right after use) ─────────────
    private fun inputs(env: OrtEnvironment, s: Sample): Map<String, OnnxTensor> {
        val pt = s.phones.size
        val st = s.semantic.size
        val n = pt + st
        // Causal mask over the [phones | semantic] sequence.
        val mask = FloatArray(n * n)
        for (i in 0 until n) for (j in 0 until n) {
            // Phones attend to all phones, and each semantic position attends to all phones and to
            // semantic positions up to itself; phones never see semantic. With pt=2, st=2, row 0
            // blocks columns 2 and 3, and row 2 blocks column 3.
            if (j >= pt && (i < pt || j > i)) mask[i * n + j] = Float.NEGATIVE_INFINITY
        }
        // Next-token targets: y[1:] followed by the EOS id.
        val tgt = LongArray(st) { i -> if (i + 1 < st) s.semantic[i + 1] else EOS }
        return mapOf(
            "x" to OnnxTensor.createTensor(env, LongBuffer.wrap(s.phones), longArrayOf(1, pt.toLong())),
            "y" to OnnxTensor.createTensor(env, LongBuffer.wrap(s.semantic), longArrayOf(1, st.toLong())),
            "attn_mask" to OnnxTensor.createTensor(env, FloatBuffer.wrap(mask), longArrayOf(n.toLong(), n.toLong())),
            "targets" to OnnxTensor.createTensor(env, LongBuffer.wrap(tgt), longArrayOf(1, st.toLong())),
        )
    }

    private fun readAdapters(
        tr: OrtTrainingSession, out: OrtSession.Result,
    ): Map<String, FloatArray> {
        // Result outputs are read by position, so index i must follow the order of
        // trainOutputNames.
        val names = tr.trainOutputNames.toList()
        val map = LinkedHashMap<String, FloatArray>()
        for ((i, name) in names.withIndex()) {
            if (name.startsWith("lora.")) {
                val t = out[i] as OnnxTensor
                // Output `lora.X.out` is stored under `lora.X`.
                val param = name.removeSuffix(".out")
                val arr = FloatArray(t.floatBuffer.remaining())
                t.floatBuffer.get(arr)
                map[param] = arr
            }
        }
        // Fails unless exactly 96 `lora.` outputs were read, so a graph with a different adapter
        // count is rejected before anything is written.
        check(map.size == 96) { "학습 결과를 읽지 못했어요 (${map.size}/96)." }
        return map
    }
}
