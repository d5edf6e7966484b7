/*
 * Round-trips three adapters through LoraAdapters.writeAdapters and readAdapters, checking that
 * order, values and shapes survive. The writer is given only names and values, yet each read entry
 * must carry the right shape.
 */
package com.dradarel.story

import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class LoraAdaptersTest {
    @Test
    fun writtenAdaptersReadBackInOrderWithShapesByName() {
        val dir = Files.createTempDirectory("lora").toFile()
        val adapters = linkedMapOf(
            "lora.h0.attn_a.weight" to FloatArray(8192) { it * 0.5f },
            "lora.h0.qkv_b.weight" to FloatArray(24576) { -it.toFloat() },
            "lora.h0.mlp_b.weight" to FloatArray(8192) { 1f },
        )
        LoraAdapters.writeAdapters(adapters, dir)
        val read = LoraAdapters.readAdapters(dir)!!
        assertEquals(adapters.keys.toList(), read.keys.toList())
        adapters.forEach { (name, values) -> assertArrayEquals(values, read.getValue(name).first, 0f) }
        // Sizes match the shapes: 512×16 is 8192 values and 16×1536 is 24576.
        assertArrayEquals(longArrayOf(512, 16), read.getValue("lora.h0.attn_a.weight").second)
        assertArrayEquals(longArrayOf(16, 1536), read.getValue("lora.h0.qkv_b.weight").second)
        assertArrayEquals(longArrayOf(16, 512), read.getValue("lora.h0.mlp_b.weight").second)
    }
}
