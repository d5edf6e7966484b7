package com.dradarel.story

import android.content.Context
import java.io.File
import kotlin.math.abs
import org.json.JSONObject

/**
 * 온디바이스(내 목소리) 모드에서 실제로 사용할 "발화자" 선택과 생성.
 *
 * 공용 기본 모델을 단일 본체로 두고, 사용자의 음성은 보이스 번들만 다르게 한다.
 */
object OnDeviceVoices {

    /** 공용 기본 모델 번들. */
    const val BASE_BUNDLE_URL = "https://models.example/m/base-v2pp-lora-20261011"

    private fun prefs(c: Context) = c.getSharedPreferences("reader", Context.MODE_PRIVATE)

    /** 휴대폰에 직접 만든 보이스가 저장될 위치. */
    fun localDir(context: Context, role: String): File =
        File(context.filesDir, "ondevice/voices/$role")

    fun hasLocal(context: Context, role: String): Boolean =
        File(localDir(context, role), "voice.json").exists()

    /** 서버에서 발행한 번들 URL — 서버 출처로 선택할 때만 쓴다. */
    fun serverBundleUrl(context: Context): String =
        prefs(context).getString("ondevice_bundle_url", "") ?: ""

    /**
     * 재생에 쓸 (모델 번들, 보이스 번들) 결정.
     * 선택 키: "local:<role>" = 휴대폰에 직접 만든 보이스, "server" = 발행본.
     * 발행본은 보이스 분리 없이 해당 번들만 쓴다(voiceDir = null).
     */
    fun selectionFor(context: Context, key: String): Selection? {
        if (key.startsWith("local:")) {
            val role = key.removePrefix("local:")
            if (hasLocal(context, role)) return Selection(BASE_BUNDLE_URL, localDir(context, role))
            return null
        }
        // "server" 키일 때만 발행본을 쓴다.
        if (key == "server") {
            // A blank published URL gives null, not a selection.
            serverBundleUrl(context).takeIf { it.isNotBlank() }?.let { return Selection(it, null) }
        }
        return null
    }

    class Selection(
        val modelUrl: String,
        val voiceDir: File?,
    ) {
        fun voiceId(context: Context): String {
            voiceDir?.let {
                return JSONObject(File(it, "voice.json").readText())
                    .optString("voice_id", "local")
            }
            val m = File(OnDeviceTts.bundleDir(context, modelUrl), "manifest.json")
            // If the manifest is missing, unreadable or has a blank bundle_id, the model URL
            // itself becomes the id.
            return runCatching {
                JSONObject(m.readText()).optString("bundle_id")
            }.getOrNull()?.takeIf { it.isNotBlank() } ?: modelUrl
        }
    }

    /**
     * 휴대폰에서 직접 "내 목소리"를 만든다.
     * 공용 기본 모델을 내려받고, 고른 기록 중 길이가 7초에 가장 가까운 녹음 하나로
     * 보이스 번들을 생성해 로컬에 저장한다.
     */
    fun build(
        context: Context,
        role: String,
        /** (녹음 파일, 그 녹음에 적힌 글) 쌍들 — 가장 적합한 한 개만 사용. */
        clips: List<Pair<File, String>>,
        threads: Int,
        onStatus: (String, Float) -> Unit,
    ): OnDeviceVoiceBuilder.Info {
        // 1) 공용 기본 모델 확보
        val base = OnDeviceTts.bundleDir(context, BASE_BUNDLE_URL)
        OnDeviceTts.download(BASE_BUNDLE_URL, base) { name, f ->
            onStatus("기본 모델 내려받는 중… $name (${(f * 100).toInt()}%)", f * 0.8f)
        }
        val refsJson = JSONObject(File(base, "ref_texts.json").readText())

        // 2) 녹음 한 개 선택 — 3~12초 중 길이가 7초에 가장 가까운 파일
        onStatus("녹음을 살펴보는 중…", 0.82f)
        // A clip is kept only if its text is a key in ref_texts.json, because getJSONArray below
        // throws for any other text.
        val usable = clips.filter { (f, ko) -> f.exists() && refsJson.has(ko) }
        val best = usable
            .mapNotNull { (f, ko) -> runCatching { Triple(AudioDecoder.decode(f), ko, f) }.getOrNull() }
            .filter { it.first.seconds in OnDeviceVoiceBuilder.MIN_SECONDS..OnDeviceVoiceBuilder.MAX_SECONDS }
            .minByOrNull { abs(it.first.seconds - TARGET_SECONDS) }
            ?: error("3~12초 길이의 단계별 녹음이 필요해요. 대본을 또박또박 다시 녹음해 주세요.")

        // 3) 로컬 음성 번들 생성
        val ref = best.first
        val refPhones = refsJson.getJSONArray(best.second).let { a ->
            LongArray(a.length()) { a.getLong(it) }
        }
        onStatus("목소리 특징을 뽑는 중… (약 10초)", 0.88f)
        // The voice is built in a temporary folder and moved over the old one only after the
        // builder returns, so a failed build leaves the existing voice folder untouched.
        val tmp = File(context.filesDir, "ondevice/voices/$role.tmp")
        tmp.deleteRecursively()
        val info = OnDeviceVoiceBuilder(base, threads).build(ref.samples, ref.sampleRate, refPhones, tmp)
        val dest = localDir(context, role)
        dest.deleteRecursively()
        tmp.renameTo(dest)
        onStatus("완료", 1f)
        return info
    }

    /** 이 보이스에 lora.bin 이 이미 만들어졌는지. */
    fun isTrained(context: Context, role: String): Boolean =
        File(localDir(context, role), "lora.bin").exists()

    /**
     * 폰에서 보이스를 학습해 보이스 폴더에 결과를 저장한다.
     * 위 build() 로 보이스가 만들어져 있어야 한다.
     */
    fun train(
        context: Context,
        role: String,
        clips: List<Pair<File, String>>,
        threads: Int,
        onStatus: (String, Float) -> Unit,
    ): OnDeviceTrainer.Info {
        val dir = localDir(context, role)
        check(hasLocal(context, role)) { "먼저 ‘목소리 만들기’를 해 주세요." }
        val basis = OnDeviceTts.bundleDir(context, BASE_BUNDLE_URL)
        OnDeviceTts.download(BASE_BUNDLE_URL, basis) { n, f ->
            onStatus("기본 모델 확인 중… $n (${(f * 100).toInt()}%)", f * 0.1f)
        }
        val ref = JSONObject(File(basis, "ref_texts.json").readText())
        val trainer = OnDeviceTrainer(basis, threads)

        val usable = clips.filter { (f, k) -> f.exists() && ref.has(k) }
        // Training needs at least four usable clips.
        if (usable.size < 4) error("학습하려면 단계별 녹음이 4개 이상 필요해요 (지금 ${usable.size}개).")

        val samples = usable.mapIndexed { i, (f, k) ->
            onStatus("녹음 ${i + 1}/${usable.size} 분석 중…", 0.1f + 0.1f * i / usable.size)
            val pcm = AudioDecoder.decode(f)
            val r = ref.getJSONArray(k).let { a -> LongArray(a.length()) { a.getLong(it) } }
            OnDeviceTrainer.Sample(r, trainer.semanticTokens(pcm.samples, pcm.sampleRate))
        }
        val started = System.currentTimeMillis()
        val info = trainer.train(samples, TRAIN_EPOCHS, TRAIN_LR, dir) { step, total, loss ->
            val done = step.toFloat()
            val elapsed = (System.currentTimeMillis() - started) / 1000f
            // Remaining minutes are the average seconds per step times the steps left, plus one.
            // For example, step 2 of 8 after 120 s gives 6 × 60 / 60 = 6, so about 7 minutes.
            val rem = ((total - done) * (elapsed / done) / 60).toInt() + 1
            onStatus("학습 중 $step/$total 단계 · 손실 %.2f · 남은 시간 약 ${rem}분".format(loss), 0.2f + 0.8f * done / total)
        }
        // 학습이 끝나면 보이스 id 를 새로 매긴다
        val vj = File(dir, "voice.json")
        // Each training run writes a new voice_id, and voiceId() returns it from then on.
        val o = JSONObject(vj.readText())
        vj.writeText(
            o.put("voice_id", "local-lora-${System.currentTimeMillis()}").toString(),
        )
        return info
    }

    // 학습 단계 수와 학습률.
    const val TRAIN_EPOCHS = 8
    private const val TRAIN_LR = 0.001f

    /** 목소리 번들은 이 길이(초)에 가장 가까운 녹음을 쓴다. */
    private const val TARGET_SECONDS = 7f
}
