/*
 * Stand-in for ONNX Runtime's training API, which the runtime's JVM build served here lacks (no
 * served package can train on Linux). Compiled with the test sources, it lands in
 * target/test-classes ahead of the onnxruntime jar, so only the tests and the start run use it; it
 * holds only what OrtEnvironment.createTrainingSession and OnDeviceTrainer call.
 *  - OrtCheckpointState: the adapters' names, shapes and starting values from the bundle's
 *    lora_checkpoint (stubs/bundle.py: a JSON line of names and shapes, then little-endian floats).
 *  - trainStep runs lora_training_model.onnx as an ordinary session on the app's inputs and the
 *    current adapters; it returns the loss and the "lora.<name>.out" outputs and keeps the
 *    "<name>.grad" ones until lazyResetGrad. optimizerStep moves each adapter by minus the learning
 *    rate times its gradient. lora_optimizer_model.onnx is loaded, not run.
 *  - TrainingApplication, named in src/test/resources/robolectric.properties, turns the runtime's
 *    training switch on once the runtime has loaded.
 */
package ai.onnxruntime

import android.app.Application
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import org.json.JSONArray

class TrainingApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OrtEnvironment.getEnvironment()
        OnnxRuntime.trainingEnabled = true
    }
}

class OrtTrainingSession @Suppress("EXPOSED_PARAMETER_TYPE") internal constructor(
    private val env: OrtEnvironment,
    allocator: OrtAllocator,
    options: OrtSession.SessionOptions,
    checkpoint: OrtCheckpointState,
    trainPath: String,
    evalPath: String?,
    optimizerPath: String,
) : AutoCloseable {
    /**
     * Only the training graph becomes a session and evalPath and allocator go unused, whereas ONNX
     * Runtime also loads an evaluation graph when a path is given.
     */
    private val session = env.createSession(trainPath, options)
    private val adapters = checkpoint.adapters
    private val grads = HashMap<String, FloatArray>()
    private var learningRate = 0f

    /** The training graph's outputs without the gradients, in the graph's order. */
    val trainOutputNames: Set<String> = session.outputNames.filterNot { it.endsWith(".grad") }.toCollection(LinkedHashSet())

    init {
        // The optimizer graph is only opened and closed; ONNX Runtime runs that graph in
        // optimizerStep instead of applying a plain gradient step.
        env.createSession(optimizerPath, options).close()
    }

    fun setLearningRate(lr: Float) {
        learningRate = lr
    }

    fun trainStep(inputs: Map<String, OnnxTensorLike>): OrtSession.Result {
        val tensors = adapters.mapValues { (_, v) -> OnnxTensor.createTensor(env, FloatBuffer.wrap(v.first), v.second) }
        val out = try {
            session.run(inputs + tensors)
        } finally {
            tensors.values.forEach(OnnxTensor::close)
        }
        val (gradients, kept) = out.partition { it.key.endsWith(".grad") }
        for ((name, value) in gradients) {
            val g = (value as OnnxTensor).floatBuffer
            val sum = grads.getOrPut(name.removeSuffix(".grad")) { FloatArray(g.remaining()) }
            for (i in sum.indices) sum[i] += g.get(i)
            value.close()
        }
        return OrtSession.Result(kept.map { it.key }.toTypedArray(), kept.map { it.value }.toTypedArray(),
            BooleanArray(kept.size) { true })
    }

    fun optimizerStep() {
        for ((name, g) in grads) {
            val a = adapters.getValue(name).first
            for (i in a.indices) a[i] -= learningRate * g[i]
        }
    }

    fun lazyResetGrad() = grads.clear()

    override fun close() = session.close()

    class OrtCheckpointState(val adapters: Map<String, Pair<FloatArray, LongArray>>) {
        companion object {
            @JvmStatic
            fun loadCheckpoint(path: String): OrtCheckpointState {
                val bytes = File(path).readBytes()
                val line = bytes.indexOf('\n'.code.toByte())
                val floats = ByteBuffer.wrap(bytes, line + 1, bytes.size - line - 1).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                val index = JSONArray(String(bytes, 0, line))
                val adapters = LinkedHashMap<String, Pair<FloatArray, LongArray>>()
                for (i in 0 until index.length()) {
                    val entry = index.getJSONObject(i)
                    val shape = entry.getJSONArray("shape").let { s -> LongArray(s.length()) { s.getLong(it) } }
                    adapters[entry.getString("name")] = FloatArray(shape.reduce(Long::times).toInt()).also { floats.get(it) } to shape
                }
                return OrtCheckpointState(adapters)
            }
        }
    }
}
