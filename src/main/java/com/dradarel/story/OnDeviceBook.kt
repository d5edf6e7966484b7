/*
 * Pre-renders every paragraph of a Story into WAV files with on-device TTS so the book can be
 * played offline. attach points the object at the per-book folder and counts finished files. start
 * runs generate on a background thread, which checks the model bundle, loads phoneme sequences
 * (cached on disk), then synthesizes each missing paragraph. Progress is published through the
 * Compose state fields, which that worker thread writes. stop sets a flag that is checked between
 * paragraphs.
 */
package com.dradarel.story

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

private const val PHONEMES_URL = "https://tts-server.example/api/voice/phonemes"

// 음소 변환 요청 한 번에 보내는 문단 수
private const val PHONEME_BATCH = 40

// 한 문단 안의 합성 조각 사이에 넣는 묵음 길이(초)
private const val SEGMENT_GAP_SEC = 0.25f

/**
 * 온디바이스 TTS로 책 전체 문단을 미리 WAV로 만들어 두는 생성기(오프라인 청취용).
 *
 * 문단별 결과는 `ondevice/books/<해시>/p_NNNN.wav`에 저장되고, 이미 만들어진 문단은
 * 건너뛰므로 중단 후 다시 시작하면 남은 문단부터 이어 만든다.
 */
class OnDeviceBook(private val context: Context) {

    var running by mutableStateOf(false); private set
    var readyCount by mutableIntStateOf(0); private set
    var total by mutableIntStateOf(0); private set
    var progress by mutableFloatStateOf(0f); private set   // 0..1
    var status by mutableStateOf(""); private set

    /**
     * Null until attach or generate sets it; fileFor returns null while it is null.
     */
    private var dir: File? = null
    /**
     * Cleared by start and set by stop. It is polled only before each paragraph, so the paragraph
     * being synthesized still finishes.
     */
    private val cancel = AtomicBoolean(false)
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("reader", Context.MODE_PRIVATE)

    /** 저장 폴더를 정하고 준비된 분량을 센다(다운로드/추론 없음). */
    fun attach(story: Story, sel: OnDeviceVoices.Selection?) {
        if (running) return
        // Without a selection this points at a shared "none" folder, and readyCount is counted
        // there.
        dir = sel?.let { bookDir(story, it) } ?: File(context.filesDir, "ondevice/books/none")
        val d = dir!!
        total = story.paragraphs.size
        readyCount = story.paragraphs.indices.count { paragraphFile(d, it).exists() }
        // Guards the division for a story with no paragraphs.
        progress = if (total == 0) 0f else readyCount.toFloat() / total
        status = if (readyCount == total && total > 0)
            "책 전체가 준비됐어요. 인터넷 없이 들을 수 있어요." else ""
    }

    fun fileFor(index: Int): File? {
        val d = dir ?: return null
        val f = paragraphFile(d, index)
        return if (f.exists()) f else null
    }

    fun stop() { cancel.set(true) }

    /** @param from 이 문단부터 채우고 전체를 한 바퀴 돈다(순환). */
    fun start(story: Story, sel: OnDeviceVoices.Selection, from: Int = 0, onParagraphReady: (Int) -> Unit = {}) {
        // running is set on the caller's thread before the worker starts, so a repeated call from
        // that thread returns here.
        if (running) return
        cancel.set(false)
        running = true
        Thread {
            try {
                generate(story, sel, from, onParagraphReady)
            } catch (t: Throwable) {
                // Any failure, including network or model errors, ends up only in status; the
                // finally block still clears running.
                status = "실패: ${t.message ?: t.javaClass.simpleName}"
            } finally {
                running = false
            }
        }.start()
    }

    private fun generate(
        story: Story, sel: OnDeviceVoices.Selection, from: Int, onParagraphReady: (Int) -> Unit,
    ) {
        val bundle =
            OnDeviceTts.bundleDir(context, sel.modelUrl)
        OnDeviceTts.download(sel.modelUrl, bundle) { file, f ->
            status = "모델 확인 중… $file (${(f * 100).toInt()}%)"
        }
        val d = bookDir(story, sel).also { it.mkdirs() }
        dir = d
        readyCount = story.paragraphs.indices.count { paragraphFile(d, it).exists() }
        progress = readyCount.toFloat() / total

        val paragraphPhonemes = loadPhonemes(story, d)

        // 무엇으로 만드는지 크래시 리포터에 기록
        val voiceDir = sel.voiceDir
        val loraOk = if (voiceDir != null) File(voiceDir, "lora.bin").exists() else null
        val accel = prefs.getString("ondevice_accel", "cpu")
        val vitsSize = File(bundle, "vits.onnx").length()
        CrashReporter.breadcrumb(
            context,
            "book voice=${sel.voiceId(context)} lora=$loraOk accel=$accel vits=$vitsSize",
        )
        status = "목소리 엔진을 불러오는 중…"
        val tts = OnDeviceTts(
            bundle,
            prefs.getInt("ondevice_threads", 6),
            sel.voiceDir ?: bundle,   // 음성 폴더가 없으면 모델 번들 폴더를 쓴다
            prefs.getString("ondevice_accel", "cpu") ?: "cpu",
        )
        try {
            var doneThisRun = 0
            var audioSec = 0f
            var genSec = 0f
            // Circular order starting at the clamped from. With 5 paragraphs and from = 3, the
            // order is 3, 4, 0, 1, 2. An empty story gives an empty order.
            val order = (story.paragraphs.indices).map {
                (from.coerceIn(0, (story.paragraphs.size - 1).coerceAtLeast(0)) + it)
                    .mod(story.paragraphs.size)
            }
            for (i in order) {
                if (cancel.get()) { status = "중지했어요. 다시 누르면 이어서 만들어요."; return }
                val f = paragraphFile(d, i)
                // Existing files count as done, which is what lets an interrupted run resume.
                if (f.exists()) continue
                val t0 = System.currentTimeMillis()
                // Each cue of the paragraph is synthesized separately, and the cues are joined
                // with silence. At a sample rate of 22050, the gap is 5512 samples.
                val wav = joinWithGaps(
                    paragraphPhonemes[i].map { tts.synthesize(it).audio },
                    gap = (tts.sampleRate * SEGMENT_GAP_SEC).toInt(),
                )
                // Audio is written under a .tmp name and then renamed, so p_NNNN.wav only appears
                // after writeWav has returned.
                val tmp = File(d, "${f.name}.tmp")
                OnDeviceTts.writeWav(tmp, wav, tts.sampleRate)
                tmp.renameTo(f)
                doneThisRun++
                audioSec += wav.size.toFloat() / tts.sampleRate
                genSec += (System.currentTimeMillis() - t0) / 1000f
                readyCount++
                progress = readyCount.toFloat() / total
                // Seconds of audio produced per second of work. For example, 60 s of audio made in
                // 30 s gives 2.0.
                val rate = audioSec / genSec                      // 실시간 대비 속도
                // Remaining paragraphs times this run's average generation time, in minutes, plus
                // 1. For example, 100 remaining with 40 s spent on 4 paragraphs gives 1000 s,
                // which is 16 minutes, then 17.
                val eta = ((total - readyCount) * genSec / doneThisRun / 60).toInt() + 1
                status = "$readyCount/$total 문단 완료 · 읽는 속도의 %.1f배로 만드는 중 · 남은 시간 약 ${eta}분"
                    .format(rate)
                onParagraphReady(i)
            }
        } finally {
            // Releases the engine on normal completion, on cancel return and on exceptions.
            tts.close()
        }
        // Reached only when the loop ends without cancellation, since the cancel branch returns
        // first.
        status = "책 전체가 준비됐어요. 인터넷 없이 들을 수 있어요."
        CrashReporter.clear(context)   // 정상 완주
    }

    /** 문단별 음소 열 목록. 서버에서 받아 phonemes.json에 캐시하고, 있으면 그것을 읽는다. */
    private fun loadPhonemes(story: Story, d: File): List<List<LongArray>> {
        val f = File(d, "phonemes.json")
        // The folder name already hashes the voice, title and text, so a cached file here matches
        // this exact paragraph list.
        val arr = if (f.exists()) JSONArray(f.readText()) else {
            val out = JSONArray()
            // PHONEME_BATCH건씩 나눠 요청
            story.paragraphs.chunked(PHONEME_BATCH).forEachIndexed { batchIdx, chunk ->
                status = "문장을 발음으로 바꾸는 중… (${batchIdx * PHONEME_BATCH + chunk.size}/${story.paragraphs.size})"
                val resp = postJson(
                    PHONEMES_URL, JSONObject().put("paragraphs", JSONArray(chunk)),
                ).getJSONArray("paragraphs")
                // Responses are appended in batch order; generate indexes the result by paragraph
                // index, relying on one entry per paragraph.
                for (j in 0 until resp.length()) out.put(resp.getJSONArray(j))
            }
            f.writeText(out.toString())
            out
        }
        return (0 until arr.length()).map { p ->
            val cues = arr.getJSONArray(p)
            (0 until cues.length()).map { c ->
                val ph = cues.getJSONObject(c).getJSONArray("phones")
                // Each cue's "phones" list becomes one LongArray, which is one synthesize call.
                LongArray(ph.length()) { ph.getLong(it) }
            }
        }
    }

    /** 조각 사이에 gap 샘플만큼 묵음을 넣어 잇는다. 조각이 없으면 묵음만 돌려준다. */
    private fun joinWithGaps(pieces: List<FloatArray>, gap: Int): FloatArray {
        // A paragraph with no cues still yields one gap of silence rather than an empty file.
        if (pieces.isEmpty()) return FloatArray(gap)
        // For example, pieces of 100 and 50 samples with a gap of 10 give 160 samples.
        val out = FloatArray(pieces.sumOf { it.size } + (pieces.size - 1) * gap)
        var pos = 0
        pieces.forEachIndexed { i, piece ->
            if (i > 0) pos += gap
            piece.copyInto(out, pos)
            pos += piece.size
        }
        return out
    }

    private fun bookDir(story: Story, sel: OnDeviceVoices.Selection): File {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(sel.voiceId(context).toByteArray())
        md.update(story.title.toByteArray())
        // The zero byte separates paragraphs, so ["ab","c"] and ["a","bc"] hash differently.
        story.paragraphs.forEach { md.update(0.toByte()); md.update(it.toByteArray()) }
        // The first 10 digest bytes become 20 hex characters.
        val key = md.digest().take(10).joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "ondevice/books/$key")
    }

    /**
     * Index 7 becomes p_0007.wav.
     */
    private fun paragraphFile(d: File, i: Int) = File(d, "p_%04d.wav".format(i))

    /** JSON을 POST하고 JSON 응답을 받는다. HTTP 200이 아니면 예외. */
    private fun postJson(url: String, body: JSONObject): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            // Connect timeout is 15 s and read timeout is 120 s.
            connectTimeout = 15000; readTimeout = 120000
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // This exception propagates out of generate into the status message set by start.
            if (conn.responseCode != 200)
                throw IllegalStateException("발음 변환 서버 오류 (HTTP ${conn.responseCode})")
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
