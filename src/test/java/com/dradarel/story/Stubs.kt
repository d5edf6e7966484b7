package com.dradarel.story

import java.io.File
import org.json.JSONObject

/** What the stub server (stubs/server.py, started by the test command) serves and keeps. */
object Stubs {
    const val PUBLISHED = "https://models.example/m/published-20261201"

    /** The report bodies that the stub kept for host, oldest first. */
    fun reports(host: String): List<JSONObject> =
        File(System.getProperty("stubs.dir"), "reports/$host.jsonl").takeIf { it.exists() }
            ?.readLines()?.map(::JSONObject) ?: emptyList()

    fun waitFor(seconds: Int = 120, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
