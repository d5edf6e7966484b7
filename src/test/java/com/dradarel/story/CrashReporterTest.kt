/*
 * Checks the crash path end to end under Robolectric. An uncaught exception on a named thread is
 * written to last_crash.txt, and a breadcrumb is added beside it. reportPending later sends both
 * to the stub report host, deletes the two files and switches on-device acceleration back to CPU
 * with a reset flag.
 */
package com.dradarel.story

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun crashTraceIsKeptThenSentAndAccelerationReset() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Swaps in a handler that ignores the exception so it does not end the test run; the
        // earlier handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            CrashReporter.install(ctx)
            Thread({ throw IllegalStateException("boom in synthesis") }, "tts").apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val crash = File(ctx.filesDir, "last_crash.txt")
        assertTrue(crash.readText().startsWith("thread=tts\njava.lang.IllegalStateException: boom in synthesis"))
        CrashReporter.breadcrumb(ctx, "book voice=v lora=null accel=xnnpack vits=1")

        CrashReporter.reportPending(ctx)
        // reportPending is followed by polling rather than an immediate check, waiting up to the
        // 120-second default until both files are deleted.
        Fixtures.waitFor { !crash.exists() && !File(ctx.filesDir, "breadcrumb.txt").exists() }
        val sent = Fixtures.reports("crash-report.example").last { it.getString("trace").contains("boom in synthesis") }
        assertEquals("java", sent.getString("reason"))
        assertTrue(sent.getString("trace").contains("boom in synthesis"))
        assertTrue(sent.getString("breadcrumb").endsWith("accel=xnnpack vits=1"))
        assertEquals("1.0", sent.getString("app_version"))
        val prefs = ctx.getSharedPreferences("reader", Context.MODE_PRIVATE)
        assertEquals("cpu", prefs.getString("ondevice_accel", null))
        assertTrue(prefs.getBoolean("accel_reset", false))
    }
}
