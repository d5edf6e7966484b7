/*
 * Shows a card where the user enters a model bundle address, picks a thread count and an
 * acceleration mode, and starts an on-device speech benchmark on a background thread. runBench
 * downloads the bundle through OnDeviceTts and synthesizes each sentence listed in the bundle's
 * bench.json. Each result is written as a WAV file and passed back as a BenchRow, while status and
 * progress callbacks update the card. The card's remembered state (running, progress, status,
 * rows) is written by that worker thread and read by the UI. Once every sentence finishes, report
 * posts the per-sentence timings as JSON, together with device and SoC details.
 */
package com.dradarel.story

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 온디바이스 엔진이 이 기기에서 목소리를 만드는 속도를 재는 실험용 카드.
 * 번들의 bench.json 문장들을 합성해 보고, 결과를 기기 모델·SoC 정보와 함께 서버로 보낸다.
 */
@Composable
fun OnDeviceBenchCard(
    enabled: Boolean,
    playFile: (File) -> Unit,
) {
    val ctx = LocalContext.current
    // Settings live in the "reader" preferences file, and the keys read here are the same ones the
    // start button writes before each run.
    val sp = remember { ctx.getSharedPreferences("reader", Context.MODE_PRIVATE) }
    var bundleUrl by remember {
        mutableStateOf(
            sp.getString("ondevice_bundle_url", "") ?: "",
        )
    }
    // Defaults to 6 threads; a stored value other than 2, 4, 6 or 8 leaves no thread chip selected
    // until the user taps one.
    var threads by remember { mutableIntStateOf(sp.getInt("ondevice_threads", 6)) }
    // Any stored value except "xnnpack", including null, falls back to "cpu", so accel always
    // holds one of the two chip values.
    var accel by remember {
        mutableStateOf(
            sp.getString("ondevice_accel", "cpu")?.takeIf { it == "xnnpack" } ?: "cpu",
        )
    }
    var running by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var status by remember { mutableStateOf("") }
    // The worker thread appends a row as each sentence finishes, and the list is cleared when the
    // next run starts.
    val rows = remember { mutableStateListOf<BenchRow>() }

    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("🧪 온디바이스 엔진 테스트 (실험)", style = MaterialTheme.typography.titleMedium)
            Text(
                "서버 없이 이 기기에서 바로 목소리를 만드는 속도를 재요. 처음 한 번 모델(수백 MB)을 내려받으니 Wi-Fi에서 실행해 주세요.",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = bundleUrl,
                onValueChange = { bundleUrl = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !running,
                label = { Text("모델 번들 주소 (https://…)") },
                singleLine = true,
            )
            // 가속/스레드 설정은 책 만들기와 듣기 테스트에도 함께 적용된다.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf(2, 4, 6, 8).forEach { n ->
                    FilterChip(
                        selected = threads == n,
                        onClick = { threads = n },
                        label = { Text("$n") },
                        enabled = !running,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf("cpu" to "CPU", "xnnpack" to "XNNPACK (실험)").forEach { (v, n) ->
                    FilterChip(
                        selected = accel == v,
                        onClick = { accel = v },
                        label = { Text(n) },
                        enabled = !running,
                    )
                }
            }
            Text(
                "스레드와 가속 설정은 책 만들기와 듣기 테스트에도 그대로 쓰여요.",
                style = MaterialTheme.typography.bodySmall,
            )
            val canRun = enabled && !running && bundleUrl.startsWith("https://")
            // Preferences are saved before the worker starts, so the chosen threads and
            // acceleration persist even if the run then fails.
            Button(onClick = {
                sp.edit()
                    .putString("ondevice_bundle_url", bundleUrl)
                    .putInt("ondevice_threads", threads)
                    .putString("ondevice_accel", accel)
                    .apply()
                running = true
                rows.clear()
                Thread {
                    // runBench reports status and progress through the first lambda and each
                    // finished sentence through the trailing one. It catches every Throwable
                    // itself, so the next line always runs and clears running.
                    runBench(ctx, bundleUrl, threads, accel, { s, p ->
                        status = s; progress = p
                    }) { row -> rows.add(row) }
                    running = false
                }.start()
            }, modifier = Modifier.fillMaxWidth(), enabled = canRun) {
                Text(if (running) "측정 중…" else "벤치마크 시작")
            }

            if (running) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            }
            if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)

            rows.forEachIndexed { i, row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("${i + 1}. ${row.text}", style = MaterialTheme.typography.bodySmall)
                        // Times arrive in milliseconds and are shown in seconds with one decimal,
                        // so a gptMs of 2345 becomes "2.3".
                        val info = "GPT ${"%.1f".format(row.gptMs / 1000f)}초 · SoVITS ${"%.1f".format(row.vitsMs / 1000f)}초 · " +
                            "음성 ${"%.1f".format(row.audioSec)}초 · RTF ${"%.2f".format(row.rtf)}"
                        // Rows with an RTF at or below 1 use Green, which matches the status
                        // message's rule that such runs are faster than real time.
                        Text(
                            info,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (row.rtf <= 1f) Green else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Playback is disabled during a run because the run rewrites the WAV files
                    // under the same names.
                    OutlinedButton(onClick = { playFile(row.wav) }, enabled = !running) {
                        Text("재생")
                    }
                }
            }
        }
    }
}

private const val BENCH_REPORT_URL = "https://bench.example/api/voice/bench"

private fun runBench(
    ctx: Context,
    bundleUrl: String,
    threads: Int,
    accel: String,
    onStatus: (String, Float) -> Unit,
    onRow: (BenchRow) -> Unit,
) {
    // OnDeviceTts derives the bundle directory from the address, and bench.json, manifest.json and
    // the WAV files all live in it.
    val dir = OnDeviceTts.bundleDir(ctx, bundleUrl)
    val collected = JSONArray()
    try {
        // Download progress p is a fraction, and the percentage is truncated rather than rounded,
        // so 0.437 shows as 43%.
        OnDeviceTts.download(bundleUrl, dir) { f, p -> onStatus("모델 내려받는 중… $f (${(p * 100).toInt()}%)", p) }

        onStatus("모델을 불러오는 중…", 1f)
        // bench.json must be a JSON array of objects, each with a "phones" integer array and a
        // "text" string; a missing file or key throws, and the catch below ends the run.
        val sentences = JSONArray(File(dir, "bench.json").readText())
        val engine = OnDeviceTts(dir, threads = threads, accel = accel)
        // use closes the engine when the block ends, including when synthesis or reporting throws.
        engine.use { e ->
            for (i in 0 until sentences.length()) {
                val s = sentences.getJSONObject(i)
                val phones = s.getJSONArray("phones").let { a -> LongArray(a.length()) { a.getLong(it) } }
                // Progress is the fraction of sentences already done, so with 8 sentences the
                // third one (i = 2) shows 0.25.
                onStatus("문장 ${i + 1}/${sentences.length()} 만드는 중…", i.toFloat() / sentences.length())
                val r = e.synthesize(phones)
                // Files are named by sentence index, so each run overwrites the previous run's
                // WAVs.
                val wav = File(dir, "bench_$i.wav")
                OnDeviceTts.writeWav(wav, r.audio, e.sampleRate)
                // Audio length is the sample count divided by the sample rate, so 48000 samples at
                // 24000 Hz gives 2.0 seconds.
                val row = BenchRow(s.getString("text"), r.tokens, r.gptMs, r.vitsMs, r.audio.size.toFloat() / e.sampleRate, wav)
                onRow(row)
                collected.put(
                    JSONObject()
                        .put("tokens", r.tokens).put("gpt_ms", r.gptMs).put("vits_ms", r.vitsMs)
                        .put("audio_sec", row.audioSec).put("rtf", row.rtf),
                )
            }
            // The average covers only the collected sentences, and an empty bench.json gives an
            // empty list whose average is NaN.
            val rtfs = (0 until collected.length()).map { collected.getJSONObject(it).getDouble("rtf") }
            val avg = rtfs.average()
            val manifest = JSONObject(File(dir, "manifest.json").readText())
            // The report is sent only after the loop completes; a failure mid-loop skips it, but
            // the rows already shown stay on the card.
            report(ctx, manifest.optString("bundle_id"), threads, accel, e.loadMs, collected)
            onStatus("완료 · 평균 RTF ${"%.2f".format(avg)} (1 이하면 실시간보다 빨라요) · 결과를 서버로 보냈어요", 1f)
        }
    } catch (t: Throwable) {
        // Uses the exception's class name when it has no message, and resets progress to 0.
        onStatus("실패: ${t.message ?: t::class.java.simpleName}", 0f)
    }
}

private fun report(
    ctx: Context,
    bundleId: String,
    threads: Int,
    accel: String,
    loadMs: Long,
    results: JSONArray,
) {
    // On API level S and later the SoC maker and model are sent; older releases send
    // Build.HARDWARE instead.
    val body =
        JSONObject()
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("soc", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("app_version", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
            .put("bundle", bundleId)
            .put("threads", threads).put("accel", accel).put("load_ms", loadMs)
            .put("results", results)
    // runCatching swallows any network or HTTP error here, so a failed upload does not reach the
    // catch in runBench.
    runCatching {
        val conn = URL(BENCH_REPORT_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.setRequestProperty("Content-Type", "application/json")
        // Kotlin's toByteArray encodes the JSON text as UTF-8 by default.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        conn.responseCode // 보내기만 하면 된다
        conn.disconnect()
    }
}
