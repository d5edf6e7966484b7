/*
 * Collects crash information locally and uploads it as JSON on a later run. install saves
 * uncaught-exception traces to a file, and breadcrumb keeps only the most recent step text.
 * reportPending runs on a background thread: it may force the acceleration preference to cpu,
 * posts the saved Java trace and, on API 30+, recent process-exit records, then deletes the
 * breadcrumb. The "reader" preferences store the acceleration setting and the newest exit
 * timestamp already handled. All background steps share one runCatching, so the first failure
 * silently ends the rest of that pass.
 */
package com.dradarel.story

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 크래시를 서버로 보고한다.
 *
 * 두 경로로 잡는다:
 *  1) Java/코틀린 예외 — [install]의 UncaughtExceptionHandler가 스택트레이스를 디스크에 기록,
 *     다음 실행에서 [reportPending]이 전송.
 *  2) 프로세스 종료(네이티브 크래시, ANR, 메모리 부족 등) — API 30+의
 *     ActivityManager.getHistoricalProcessExitReasons가 주는 ApplicationExitInfo의
 *     reason/description/status + traceInputStream 전송.
 *
 * [breadcrumb]에 마지막 단계를 남기고, 보고 시 거기에 cpu가 아닌 accel 값이 있으면
 * 가속 설정을 CPU로 되돌린다.
 */
object CrashReporter {

    /**
     * 기존 핸들러는 체이닝해 기록 후 그대로 호출한다.
     */
    fun install(context: Context) {
        // The application context is kept because the handler outlives any single Activity.
        val app = context.applicationContext
        // The previous handler is captured before replacement so that it still runs after the
        // trace is written.
        val chained = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // A failed write cannot stop the chained handler. Each crash overwrites the
                // earlier unsent file, and the trace is cut to MAX_TRACE characters.
                crashFile(app).writeText(
                    "thread=${thread.name}\n${error.stackTraceToString().take(MAX_TRACE)}"
                )
            }
            chained?.uncaughtException(thread, error)
        }
    }

    /**
     * Each call overwrites the file, so only the last step survives, prefixed with epoch
     * milliseconds.
     */
    fun breadcrumb(context: Context, text: String): Result<Unit> = runCatching {
        crumbFile(context).writeText("${System.currentTimeMillis()} $text")
    }

    fun clear(context: Context): Result<Boolean> = runCatching { crumbFile(context).delete() }

    /** 새 보고분이 있으면 백그라운드 전송. */
    fun reportPending(context: Context) {
        Thread {
            runCatching {
                val prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE)

                // 죽을 때 가장 가까운 breadcrumb가 cpu 외 가속이면 다음 부팅부터 CPU로.
                val crumb = crumbFile(context).let { if (it.exists()) it.readText() else null }
                // The lookahead rejects values that begin with cpu. "accel=gpu" resets the
                // setting, while "accel=cpu" and "accel=cpux" do not.
                if (crumb != null && Regex("accel=(?!cpu)\\w+").containsMatchIn(crumb)) {
                    prefs.edit()
                        .putString("ondevice_accel", "cpu")
                        .putBoolean("accel_reset", true)
                        .apply()
                }

                // 1) 자바 크래시
                val crash = crashFile(context)
                if (crash.exists()) {
                    send(
                        context,
                        JSONObject()
                            .put("reason", "java")
                            .put("trace", crash.readText())
                            .put("breadcrumb", crumb),
                    )
                    // The crash file is deleted only after send returns. If send throws, the file
                    // stays for the next run.
                    crash.delete()
                }

                // 2) 직전 프로세스 종료 사유(네이티브 사망 포함, API 30+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val manager = context.getSystemService(ActivityManager::class.java)
                    // The first run defaults to 24 hours ago, so older exits are ignored.
                    val lastSeen = prefs.getLong("last_exit_reported", System.currentTimeMillis() - 86_400_000L)
                    val interesting = setOf(
                        ApplicationExitInfo.REASON_CRASH,
                        ApplicationExitInfo.REASON_CRASH_NATIVE,
                        ApplicationExitInfo.REASON_LOW_MEMORY,
                        ApplicationExitInfo.REASON_SIGNALED,
                        ApplicationExitInfo.REASON_ANR,
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                    )
                    // At most five recent records are fetched, and pid 0 requests all processes of
                    // this package.
                    val exits = manager.getHistoricalProcessExitReasons(context.packageName, 0, 5)
                        .filter { it.timestamp > lastSeen && it.reason in interesting }
                    exits.forEach { info ->
                        val trace = runCatching {
                            // A null stream or a read error leaves the trace null.
                            info.traceInputStream?.use { printable(it.readBytes()) }
                        }.getOrNull()
                        send(
                            context,
                            JSONObject()
                                .put("reason", "exit-${info.reason}")
                                .put("description", info.description)
                                .put("status", info.status)
                                .put("pss_kb", info.pss)
                                .put("rss_kb", info.rss)
                                .put("exit_time", info.timestamp)
                                .put("trace", trace)
                                .put("breadcrumb", crumb),
                        )
                    }
                    // The newest timestamp is saved only after every send succeeds. Otherwise
                    // these exits are reconsidered on the next run.
                    exits.maxOfOrNull { it.timestamp }?.let {
                        prefs.edit().putLong("last_exit_reported", it).apply()
                    }
                }
                // 보고한 breadcrumb는 비운다(다음 사망과 안 섞이게).
                clear(context)
            }
        }.start()
    }

    private fun crashFile(context: Context) = File(context.filesDir, "last_crash.txt")
    private fun crumbFile(context: Context) = File(context.filesDir, "breadcrumb.txt")

    /** 트레이스 원문은 바이너리가 섞여 있다 — 6자 이상 이어진 인쇄 가능 문자열만 추린다. */
    private fun printable(bytes: ByteArray): String = buildString {
        // A run of bytes in the range 32..126 is emitted only when a non-printable byte ends it
        // and it is at least 6 long. For example, "abc\0defghij\0" yields only "defghij". The loop
        // stops once the text passes MAX_TRACE.
        var run = StringBuilder()
        for (b in bytes) {
            val c = b.toInt() and 0xFF
            if (c in 32..126) {
                run.append(c.toChar())
            } else {
                if (run.length >= 6) appendLine(run)
                run = StringBuilder()
            }
            if (length > MAX_TRACE) return@buildString
        }
    }.take(MAX_TRACE)

    /** 보고 엔드포인트로 JSON POST. 실패는 호출부의 runCatching이 삼킨다. */
    private fun send(context: Context, body: JSONObject) {
        // These device fields are added to the caller's object in place.
        body.put("kind", "crash")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        val http = URL(URL_REPORT).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.connectTimeout = 10_000
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // Reading the response code completes the request. HTTP error statuses do not throw here,
        // but connection failures do.
        http.responseCode   // 응답을 받아 전송을 마무리
        http.disconnect()
    }

    private const val URL_REPORT = "https://crash-report.example/api/voice/bench"
    private const val MAX_TRACE = 24_000
}
