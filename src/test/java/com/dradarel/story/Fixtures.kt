/*
 * Shared helpers for the tests: building a minimal EPUB zip on disk, writing synthetic step
 * recordings the way the app saves them, reading the JSON lines the stub server appends per host,
 * and polling a condition until a deadline.
 */
package com.dradarel.story

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.sin
import org.json.JSONObject

/** Files the tests make, and what the stub server (stubs/server.py, started by the test command) serves and keeps. */
object Fixtures {
    const val PUBLISHED = "https://models.example/m/published-20261201"

    /** The report bodies that the stub kept for host, oldest first. */
    fun reports(host: String): List<JSONObject> =
        File(System.getProperty("stubs.dir"), "reports/$host.jsonl").takeIf { it.exists() }
            ?.readLines()?.map(::JSONObject) ?: emptyList()

    /**
     * Every book gets the same title and manifest, including a bad item that points outside the
     * archive; spine chooses which items are read and files supplies the chapter bodies.
     */
    fun epub(spine: String, vararg files: Pair<String, String>): File {
        val f = File.createTempFile("book", ".epub")
        ZipOutputStream(f.outputStream()).use { zip ->
            val opf = """<package><metadata><dc:title>토끼와 거북이</dc:title></metadata><manifest>
                <item id="c1" href="text/c1.xhtml"/><item id="c2" href="text/c2.xhtml"/><item id="nav" href="nav.xhtml"/>
                <item id="bad" href="../../evil.xhtml"/></manifest><spine>$spine</spine></package>"""
            val all = listOf(
                "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
                "OEBPS/content.opf" to opf,
            ) + files
            all.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }
        return f
    }

    /** A recording of [seconds] at 16 kHz for [step], with its line saved as the app does. */
    fun record(ctx: Context, step: Int, seconds: Float) {
        // Each sample is a sine whose frequency rises with step, times a slow sine envelope, so
        // steps differ; 5 seconds gives 80000 samples.
        val audio = FloatArray((seconds * 16000).toInt()) { 0.3f * sin(it * (0.05f + step * 0.01f)) * sin(it / 4000f) }
        OnDeviceTts.writeWav(Speakers.recording(ctx, "MOTHER", step), audio, 16000)
        Speakers.saveText(ctx, "MOTHER", step)
    }

    fun waitFor(seconds: Int = 120, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // The check runs before each 50 ms sleep, so done is tried at least once; past the
            // deadline it fails with an IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
