package com.dradarel.story

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.security.MessageDigest
import java.util.Random
import kotlin.math.exp
import kotlin.math.ln
import org.json.JSONArray
import org.json.JSONObject

/**
 * 기기에서 도는 2단 음성 합성 파이프라인(AR GPT(t2s) → VITS).
 *
 * 모델 번들(manifest.json + onnx 파일들)과 보이스 디렉터리(voice.json, ge.bin,
 * 선택적 LoRA adapter)를 읽어 세션을 만들고, 음소 열을 받아 오디오를 만든다.
 */
class OnDeviceTts(private val dir: File, threads: Int,
                  voiceDir: File = dir, accel: String = "cpu") : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val manifest = JSONObject(File(dir, "manifest.json").readText())
    val sampleRate: Int = manifest.getInt("sampling_rate")
    private val eos: Long = manifest.getInt("eos").toLong()
    private val maxTokens: Int = manifest.getInt("max_tokens")
    private val interChannels: Int = manifest.getInt("inter_channels")

    // adapter 텐서는 세션보다 오래 살아야 하므로 close()에서 세션 뒤에 닫는다.
    private val adapterTensors = mutableListOf<OnnxTensor>()

    private val encoder: OrtSession
    private val firstStage: OrtSession
    private val step: OrtSession
    private val vits: OrtSession

    // 참조 음성의 음소, 참조 의미 토큰, 스타일(ge)과 그 shape
    private val refPhones: LongArray
    private val promptSemantic: LongArray
    private val geShape: LongArray
    private val ge: FloatArray

    val loadMs: Long

    init {
        // A manifest without a format field counts as 1 and is rejected.
        require(manifest.optInt("format", 1) >= 2) {
            "이 앱 버전과 맞지 않는 모델 번들입니다. 번들을 다시 받아 주세요."
        }
        val voice = JSONObject(File(voiceDir, "voice.json").readText())
        refPhones = voice.getJSONArray("ref_phones").toLongArray()
        promptSemantic = voice.getJSONArray("prompt_semantic").toLongArray()
        geShape = voice.getJSONArray("ge_shape").toLongArray()
        val bytes = File(voiceDir, "ge.bin").readBytes()
        // Trailing bytes that do not make a whole float are dropped.
        ge = FloatArray(bytes.size / 4)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(ge)

        val start = System.currentTimeMillis()
        // 기본은 CPU 옵션. VITS 세션만 가속 옵션을 시도하고, 실패하면 CPU 옵션으로 폴백한다.
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        encoder = env.createSession(File(dir, "t2s_encoder.onnx").path, opts)

        // 보이스에 LoRA adapter가 있으면 t2s 두 세션에만 addInitializer로 초기값을 덮어쓴다.
        val adapters = LoraAdapters.readAdapters(voiceDir)
        val withAdapters = adapters?.let {
            OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(threads)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                for ((name, pair) in it) {
                    val (data, shape) = pair
                    // Each adapter tensor replaces the initializer of the same name in both t2s
                    // sessions.
                    OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape).let { t ->
                        adapterTensors.add(t)
                        addInitializer(name, t)
                    }
                }
            }
        } ?: opts
        firstStage = env.createSession(File(dir, "t2s_fs2.onnx").path, withAdapters)
        step = env.createSession(File(dir, "t2s_step.onnx").path, withAdapters)
        val vitsPath = File(dir, "vits.onnx").path
        vits = vitsOptions(threads, accel)?.use {
            // Any failure creating the accelerated session falls back to the CPU options.
            runCatching { env.createSession(vitsPath, it) }.getOrNull()
        } ?: env.createSession(vitsPath, opts)
        opts.close()
        if (withAdapters !== opts) withAdapters.close()
        loadMs = System.currentTimeMillis() - start
    }

    class Result(val audio: FloatArray, val tokens: Int, val gptMs: Long, val vitsMs: Long)

    // 합성 중 만든 입력 텐서를 모아 두었다가 성공·실패와 상관없이 끝나면 한 번에 닫는다.
    fun synthesize(textPhones: LongArray, seed: Long = 1234L): Result {
        val trackedTensors = mutableListOf<OnnxTensor>()
        /**
         * Returns the tensor so creation and tracking fit in one expression.
         */
        val own = { t: OnnxTensor -> trackedTensors.add(t); t }
        try {
            return run(textPhones, seed, own)
        } finally {
            trackedTensors.forEach(OnnxTensor::close)
        }
    }

    private fun run(
        textPhones: LongArray, seed: Long,
        own: (OnnxTensor) -> OnnxTensor,
    ): Result {
        // Reference phones go first, so the encoder sees them ahead of the text.
        val x = refPhones + textPhones
        val xLen = x.size.toLong()
        val rng = Random(seed)

        // ── AR GPT ──
        // BERT 특징은 0으로 채워 넘긴다.
        val gptStart = System.currentTimeMillis()
        val enc = encoder.run(mapOf(
            "x" to own(longTensor(x, longArrayOf(1, xLen))),
            "bert" to own(OnnxTensor.createTensor(
                env, FloatBuffer.allocate((1024 * xLen).toInt()), longArrayOf(1, 1024, xLen)))))
        val allTokens = ArrayList<Long>(promptSemantic.size + maxTokens).apply {
            promptSemantic.forEach { add(it) }
        }
        var rows = 0
        var rowSize = 0
        lateinit var ks: FloatBuffer
        lateinit var vs: FloatBuffer
        var token = firstStage.run(mapOf(
            "x" to enc[0] as OnnxTensor,
            "prompts" to own(longTensor(
                promptSemantic, longArrayOf(1, promptSemantic.size.toLong())))
        )).use { res ->
            val kv = res[1] as OnnxTensor
            // 첫 축이 채워진 행 수, 나머지 두 축이 한 행
            val s = kv.info.shape
            rows = s[0].toInt()
            rowSize = (s[1] * s[2]).toInt()
            // KV 캐시는 maxTokens 행을 더 담을 만큼 네이티브 버퍼로 한 번에 잡고, 스텝마다 뒤에 이어 쓴다.
            val capacity = (maxTokens + rows) * rowSize
            ks = directFloats(capacity).also { it.put(kv.floatBuffer) }
            vs = directFloats(capacity).also {
                it.put((res[2] as OnnxTensor).floatBuffer)
            }
            sample((res[0] as OnnxTensor).floatBuffer, allTokens, rng).first
        }
        // enc[0] was an input to firstStage, so it is closed only after that run.
        enc.close()
        allTokens.add(token)

        var count = 1
        while (count < maxTokens) {
            // rowSize must be a multiple of 512; the first axis grows by one row per step.
            val cacheShape = longArrayOf(rows.toLong(), (rowSize / 512).toLong(), 512)
            val filled = rows * rowSize
            val done = step.run(mapOf(
                "token" to own(longTensor(longArrayOf(token), longArrayOf(1, 1))),
                "pos" to own(OnnxTensor.createTensor(
                    env, FloatBuffer.wrap(floatArrayOf(allTokens.size.toFloat())), longArrayOf(1))),
                "k_cache" to own(OnnxTensor.createTensor(env, prefix(ks, filled), cacheShape)),
                "v_cache" to own(OnnxTensor.createTensor(env, prefix(vs, filled), cacheShape))
            )).use { res ->
                ks.position(filled)
                ks.put((res[1] as OnnxTensor).floatBuffer)
                vs.position(filled)
                vs.put((res[2] as OnnxTensor).floatBuffer)
                rows++
                val (next, stop) = sample((res[0] as OnnxTensor).floatBuffer, allTokens, rng)
                token = next
                allTokens.add(token)
                stop || token == eos
            }
            if (done) break
            count++
        }

        val codes = LongArray(count) { allTokens[allTokens.size - count + it] }
        // codes holds the last count entries of allTokens, so prompt tokens are never included;
        // its final slot, the token the loop stopped on (eos when that ended it), is replaced by 0
        // before VITS.
        codes[count - 1] = 0   // 마지막 토큰 자리는 0으로 둔다
        val gptMs = System.currentTimeMillis() - gptStart

        // ── VITS ──
        val vitsStart = System.currentTimeMillis()
        // 노이즈도 같은 난수에서 이어 뽑으므로 시드가 같으면 결과가 같다.
        val priorLen = interChannels * count * 2
        // Noise is drawn only after all sampling, so the same seed and input reproduce the same
        // audio.
        val prior = FloatArray(priorLen) { rng.nextGaussian().toFloat() }
        val audio = vits.run(mapOf(
            "codes" to own(longTensor(codes, longArrayOf(1, 1, count.toLong()))),
            "text" to own(longTensor(textPhones, longArrayOf(1, textPhones.size.toLong()))),
            "ge" to own(OnnxTensor.createTensor(env, FloatBuffer.wrap(ge), geShape)),
            "noise" to own(OnnxTensor.createTensor(
                env, FloatBuffer.wrap(prior), longArrayOf(1, interChannels.toLong(), count * 2L)))
        )).use { res -> (res[0] as OnnxTensor).let { t ->
            FloatArray(t.info.shape[0].toInt()).also { buf -> t.floatBuffer.get(buf) }
        } }
        return Result(audio, count, gptMs, System.currentTimeMillis() - vitsStart)
    }

    /** 반복 패널티 + top-k gumbel-max 샘플링. argmax가 eos면 정지 신호를 함께 돌려준다. */
    private fun sample(
        logitsBuf: FloatBuffer, previous: List<Long>, rng: Random,
    ): Pair<Long, Boolean> {
        val n = logitsBuf.limit()
        // 원본 버퍼를 건드리지 않도록 로짓을 복사해 둔다.
        val logits = DoubleArray(n) { logitsBuf[it].toDouble() }
        val seen = previous.toHashSet()
        for (token in seen) {
            val t = token.toInt()
            // Each seen token is penalised once because of the set. Negative logits grow more
            // negative and positive ones shrink, e.g. 2.7 becomes 2.0 and -1.0 becomes -1.35.
            // Every previous token must be below n.
            logits[t] = if (logits[t] < 0) logits[t] * REPETITION_PENALTY
                        else logits[t] / REPETITION_PENALTY
        }
        var argmax = 0
        for (i in 1 until n) if (logits[i] > logits[argmax]) argmax = i
        // Candidates are every logit at or above the 15th largest, so ties can admit more than 15.
        // Needs at least TOP_K logits or the index is out of range.
        val threshold = logits.sortedArrayDescending()[TOP_K - 1]
        val topMax = logits[argmax]
        var best = argmax
        var bestScore = Double.NEGATIVE_INFINITY
        for (i in 0 until n) {
            if (logits[i] < threshold) continue
            val u = rng.nextDouble()
            // Dividing exp(logit) by an exponential sample and taking the largest picks each
            // candidate with probability proportional to exp(logit). Subtracting topMax keeps exp
            // at or below 1; u = 0 gives an infinite score.
            val score = exp(logits[i] - topMax) / -ln(1.0 - u)   // 분모는 지수분포 표본
            if (score > bestScore) { bestScore = score; best = i }
        }
        // The stop flag comes from the argmax, not the sampled token; the caller also stops when
        // the sampled token itself is eos.
        return best.toLong() to (argmax.toLong() == eos)
    }

    /** 네이티브 버퍼 float 뷰. 세션 입력은 직접 버퍼를 그대로 받는다. */
    private fun directFloats(count: Int) =
        ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /** 같은 버퍼의 앞 count개를 복사 없이 잘라 낸다(원래 버퍼의 위치는 그대로). */
    private fun prefix(buf: FloatBuffer, count: Int): FloatBuffer =
        buf.duplicate().run { position(0); limit(count); slice() }

    /**
     * VITS 전용 세션 옵션. accel=xnnpack일 때만 XNNPACK EP를 붙인다.
     * 그 밖이거나 옵션을 만들다 실패하면 null이고, 호출부가 CPU 옵션으로 폴백한다.
     */
    private fun vitsOptions(threads: Int, accel: String): OrtSession.SessionOptions? =
        runCatching {
            // This return leaves vitsOptions itself with null, not just the runCatching block.
            if (accel != "xnnpack") return null
            OrtSession.SessionOptions().apply {
                // ONNX Runtime's own pool stays at one thread without spinning, while XNNPACK gets
                // the requested thread count.
                setIntraOpNumThreads(1)
                addConfigEntry("session.intra_op.allow_spinning", "0")
                // XNNPACK 스레드 수로 threads를 넘긴다.
                runCatching { addXnnpack(mapOf("intra_op_num_threads" to threads.toString())) }
                    .onFailure { close() }.getOrThrow()
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }
        }.getOrNull()

    private fun longTensor(data: LongArray, shape: LongArray) =
        OnnxTensor.createTensor(env, LongBuffer.wrap(data), shape)

    override fun close() {
        encoder.close(); firstStage.close(); step.close(); vits.close()
        // Adapter tensors back initializers of the t2s sessions, so they are closed after all
        // sessions.
        adapterTensors.forEach(OnnxTensor::close)
    }

    private fun JSONArray.toLongArray(): LongArray =
        LongArray(length()) { getLong(it) }

    companion object {
        // 샘플링의 반복 패널티와 top-k 후보 수
        private const val REPETITION_PENALTY = 1.35
        private const val TOP_K = 15

        /** 번들 URL의 SHA-256 앞 8바이트로 모델 디렉터리를 정한다. */
        fun bundleDir(context: Context, bundleUrl: String): File {
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(bundleUrl.toByteArray()).take(8)
                .joinToString("") { "%02x".format(it) }
            return File(context.filesDir, "ondevice/$hash")
        }

        /**
         * 서버 번들 → 로컬. manifest.json이 파일별 크기·SHA-256을 갖고 있어,
         * 크기·해시가 맞는 파일은 건너뛰고 나머지만 받는다(.part로 이어받기 가능).
         */
        fun download(baseUrl: String, dir: File, onProgress: (String, Float) -> Unit) {
            dir.mkdirs()
            val base = baseUrl.trimEnd('/')
            val manifestText = fetchText("$base/manifest.json")
            val files = JSONObject(manifestText).getJSONObject("files")
            val keys = files.keys().asSequence().toList()
            val total = keys.sumOf { files.getJSONObject(it).getLong("size") }
            var done = 0L
            for (name in keys) {
                val meta = files.getJSONObject(name)
                val size = meta.getLong("size")
                val out = fileInside(dir, name)
                // A missing file has length 0, so it fails the check unless its listed size is 0
                // and the hash matches.
                val ok = out.length() == size && sha256(out) == meta.getString("sha256")
                if (!ok) {
                    // 받은 .part는 크기·해시가 맞을 때만 최종 파일로 옮기고, 틀리면 지운다.
                    val part = fileInside(dir, "$name.part")
                    fetchFile("$base/$name", part) { soFar ->
                        onProgress(name, (done + soFar).toFloat() / total)
                    }
                    if (part.length() != size || sha256(part) != meta.getString("sha256")) {
                        part.delete()
                        throw IllegalStateException("$name 파일이 손상되었습니다. 다시 시도해 주세요.")
                    }
                    part.renameTo(out)
                }
                done += size
                onProgress(name, done.toFloat() / total)
            }
            // Written only after every listed file passed its size and hash check; any failure
            // throws before this.
            File(dir, "manifest.json").writeText(manifestText)
            // 번들에 없는 파일은 지우되 bench_* 파일은 남긴다.
            val keep = keys.toSet() + "manifest.json"
            // Only plain files are removed, including stale .part files; subdirectories stay.
            dir.listFiles()?.filter { it.isFile && it.name !in keep && !it.name.startsWith("bench_") }
                ?.forEach { it.delete() }
        }

        /** dir 아래의 name 파일. 경로가 dir 밖을 가리키면 예외를 던진다. */
        private fun fileInside(dir: File, name: String): File {
            val file = File(dir, name)
            // The trailing separator keeps a sibling such as "dir2" from passing as inside "dir".
            val base = dir.canonicalFile.path.trimEnd(File.separatorChar) + File.separator
            check(file.canonicalFile.path.startsWith(base)) {
                "번들의 파일 이름이 올바르지 않습니다: $name"
            }
            return file
        }

        private fun fetchText(url: String): String {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
            }
            try {
                check(conn.responseCode == 200) {
                    "번들을 찾을 수 없습니다 (HTTP ${conn.responseCode}). 주소를 확인해 주세요."
                }
                return conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
        }

        // 이미 받은 부분이 있으면 Range로 이어받는다. 서버가 206이 아니라 200으로
        // 전체를 보내면 처음부터 다시 쓴다.
        private fun fetchFile(url: String, out: File, onBytes: (Long) -> Unit) {
            val have = if (out.exists()) out.length() else 0L
            var written = have
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 60000
                if (have > 0) setRequestProperty("Range", "bytes=$have-")
            }
            try {
                // A .part that is already whole asks past the end and gets 416; download checks it.
                if (have > 0 && conn.responseCode == 416) { onBytes(have); return }
                val resumed = conn.responseCode == 206
                if (!resumed) check(conn.responseCode == 200) {
                    "다운로드 실패 (HTTP ${conn.responseCode})"
                }
                RandomAccessFile(out, "rw").use { raf ->
                    if (!resumed) written = 0
                    // When resuming this is a no-op; otherwise it truncates the old partial data.
                    raf.setLength(written)
                    raf.seek(written)
                    conn.inputStream.use { input ->
                        val buf = ByteArray(1 shl 16)
                        var n: Int
                        var lastReport = 0L
                        while (input.read(buf).also { n = it } >= 0) {
                            raf.write(buf, 0, n)
                            written += n
                            // 4MB를 넘게 받을 때마다 진행률을 알린다.
                            if (written - lastReport > 4L shl 20) {
                                onBytes(written); lastReport = written
                            }
                        }
                    }
                    // Reports the final count even when under 4 MB arrived.
                    onBytes(written)
                }
            } finally { conn.disconnect() }
        }

        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(1 shl 16)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) digest.update(buf, 0, n)
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        @Throws(IOException::class)
        fun writeWav(file: File, audio: FloatArray, sampleRate: Int) {
            val pcm = ByteBuffer.allocate(audio.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            // Samples are clamped first, so 1.0 maps to 32767 and -1.0 to -32767 without wrapping.
            for (s in audio) pcm.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                // The RIFF size is the 44-byte header minus 8, plus the PCM bytes.
                put("RIFF".toByteArray()); putInt(36 + audio.size * 2); put("WAVE".toByteArray())
                put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
                // Mono 16-bit: byte rate is sampleRate × 2 (48,000 at 24 kHz) and block align is
                // 2.
                putInt(sampleRate); putInt(sampleRate * 2); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(audio.size * 2)
            }
            file.outputStream().use { it.write(header.array()); it.write(pcm.array()) }
        }
    }
}
