/*
 * rtf divides total milliseconds by the audio length, so 1500 ms over 3 s gives 0.5.
 */
package com.dradarel.story

import java.io.File

internal class BenchRow(val text: String, val tokens: Int, val gptMs: Long, val vitsMs: Long, val audioSec: Float, val wav: File) {
    val rtf: Float get() = (gptMs + vitsMs) / 1000f / audioSec
}
