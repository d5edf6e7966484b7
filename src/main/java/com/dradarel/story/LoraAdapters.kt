/*
 * Saves named float arrays as one little-endian binary file plus a JSON index of each name and its
 * element count. It loads them back with a two-dimensional shape for each name. Both files are
 * written under temporary names and then renamed. Reading depends on the index listing entries in
 * the same order as the binary data; this holds because writing iterates the same map for both.
 */
package com.dradarel.story

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONArray
import org.json.JSONObject

internal object LoraAdapters {
    fun writeAdapters(adapters: Map<String, FloatArray>, outDir: File) {
        outDir.mkdirs()
        // Four bytes per float, so the buffer holds every array back to back.
        val buf = ByteBuffer.allocate(adapters.values.sumOf { it.size } * 4).order(ByteOrder.LITTLE_ENDIAN)
        adapters.values.forEach { arr -> arr.forEach(buf::putFloat) }
        File(outDir, "lora.bin.tmp").writeBytes(buf.array())
        val index = JSONArray()
        adapters.forEach { (name, arr) ->
            index.put(JSONObject().put("name", name).put("size", arr.size))
        }
        File(outDir, "lora.json.tmp").writeText(index.toString())
        File(outDir, "lora.bin.tmp").renameTo(File(outDir, "lora.bin"))
        File(outDir, "lora.json.tmp").renameTo(File(outDir, "lora.json"))
    }

    fun readAdapters(voiceDir: File): Map<String, Pair<FloatArray, LongArray>>? {
        val binFile = File(voiceDir, "lora.bin")
        val jsonFile = File(voiceDir, "lora.json")
        // Returns null unless both files exist.
        if (!binFile.exists() || !jsonFile.exists()) return null

        val buf = ByteBuffer.wrap(binFile.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val fb = buf.asFloatBuffer()
        val index = JSONArray(jsonFile.readText())
        val result = mutableMapOf<String, Pair<FloatArray, LongArray>>()
        for (i in 0 until index.length()) {
            val obj = index.getJSONObject(i)
            val name = obj.getString("name")
            val size = obj.getInt("size")
            val arr = FloatArray(size)
            // Each get advances the shared float buffer, so arrays are sliced off sequentially in
            // index order.
            fb.get(arr)
            // The shape comes from the name and size. An _a. name with 8192 floats becomes 512 by
            // 16, and a qkv_b. name with 3072 floats becomes 2 by 1536. Any other name becomes
            // size/512 by 512.
            val shape = when {
                name.contains("_a.") -> longArrayOf(512L, (size / 512).toLong())
                name.contains("qkv_b.") -> longArrayOf((size / 1536).toLong(), 1536L)
                else -> longArrayOf((size / 512).toLong(), 512L)
            }
            result[name] = Pair(arr, shape)
        }
        return result
    }
}
