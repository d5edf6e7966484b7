/*
 * Keeps the list of family voices as a JSON array in shared preferences, and maps each voice's
 * numbered script steps to an audio file and a text file in the app's files directory. load sets
 * up two default voices on first use. add, rename and delete each read the whole list, change it
 * and write it back through save. Each text file records the sentence a recording was made with,
 * so textFor and clips pair the audio with the words actually spoken, falling back to SCRIPT.
 */
package com.dradarel.story

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Speakers {

    /** 녹음할 때 읽는 문장들 */
    val SCRIPT = listOf(
        "우리 아가, 오늘 하루도 재미있고 씩씩하게 잘 보냈니?",
        "창밖으로 별들이 반짝이고, 달님이 은은하게 미소를 짓는 밤이야.",
        "자, 이제 신비롭고 따뜻한 동화 나라로 함께 여행을 떠나보자.",
        "오늘 숲속에서는 어떤 신기하고 재미있는 일들이 일어났을까?",
        "와아! 알록달록 무지개 언덕에 달콤한 열매들이 가득 열렸네!",
        "쉿, 아기 곰이 새근새근 잠들었으니 발소리를 죽이고 조용히 걸어가자.",
        "아무 걱정하지 마렴, 언제나 네 곁에서 든든하게 지켜줄게.",
        "하늘 높이 날아오른 빨간 풍선이 구름 사이로 둥실둥실 떠갔어요.",
        "그러자 호랑이가 커다란 목소리로 외쳤어요. 거기 누구냐!",
        "사랑하는 우리 아가, 오늘 밤도 예쁜 꿈 꾸렴. 편안하게 잘 자렴.",
    )

    /** 목소리 목록 — 처음에는 엄마·아빠 두 목소리를 기본으로 저장한다. */
    fun load(context: Context): List<Speaker> {
        // A missing key means first use: the two defaults are saved right away, so their ids stay
        // fixed on every later load.
        val raw = prefs(context).getString("speakers", null)
            ?: return listOf(Speaker("MOTHER", "엄마"), Speaker("FATHER", "아빠")).also { save(context, it) }
        val arr = JSONArray(raw)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Speaker(o.getString("id"), o.getString("name"))
        }
    }

    /** 예전 엄마·아빠 녹음에 대사 기록을 붙이고, 예전 7번 녹음은 9번으로 옮긴다. */
    fun migrateOldRecordings(context: Context) {
        val oldNames = mapOf("MOTHER" to "엄마", "FATHER" to "아빠")
        for ((speaker, name) in oldNames) {
            val newText = mapOf(
                2 to "${name}가 들려주는 신비롭고 따뜻한 동화 나라로 함께 여행을 떠나보자.",
                6 to "아무 걱정하지 마렴, 언제나 ${name}가 네 곁에서 든든하게 지켜줄게.",
                7 to "사랑하는 우리 아가, 오늘 밤도 예쁜 꿈 꾸렴. 편안하게 잘 자렴.",
            )
            // Moves step 7 to step 9 only when step 7 has no text file and step 9 is free, so a
            // second run finds no step 7 and changes nothing; the sentence written beside step 9
            // is the one under key 7.
            val oldOutro = recording(context, speaker, 7)
            if (oldOutro.exists() && !recordingText(context, speaker, 7).exists()
                && !recording(context, speaker, 9).exists()) {
                oldOutro.renameTo(recording(context, speaker, 9))
                recordingText(context, speaker, 9).writeText(newText.getValue(7))
            }
            for (step in listOf(2, 6)) {
                // Only adds missing text beside an existing recording and never overwrites a text
                // that is already there.
                if (recording(context, speaker, step).exists()
                    && !recordingText(context, speaker, step).exists()) {
                    recordingText(context, speaker, step).writeText(newText.getValue(step))
                }
            }
        }
    }

    /** 만들 수 있는 목소리 수 상한 */
    const val MAX = 5

    /** 목소리 이름 추천 목록 */
    val SUGGESTED = listOf(
        "엄마", "아빠", "할머니", "할아버지", "이모", "삼촌", "언니", "형", "누나", "오빠",
    )

    fun add(context: Context, name: String): Speaker {
        val list = load(context)
        // Throws IllegalArgumentException once five voices exist.
        require(list.size < MAX) { "목소리는 5명까지 만들 수 있어요." }
        // The id is S followed by the current time in milliseconds; a blank name becomes 가족.
        val s = Speaker("S${System.currentTimeMillis()}", name.trim().ifBlank { "가족" })
        save(context, list + s)
        return s
    }

    fun rename(context: Context, id: String, name: String) {
        save(context, load(context).map {
            // A blank new name keeps the old one, and an unknown id leaves the list unchanged.
            if (it.id == id) it.copy(name = name.trim().ifBlank { it.name }) else it
        })
    }

    fun delete(context: Context, id: String) {
        save(context, load(context).filterNot { it.id == id })
        deleteRecordings(context, id)
        OnDeviceVoices.localDir(context, id).deleteRecursively()
    }

    /** 휴대전화에 저장된 녹음 파일과 대사 기록을 지운다. */
    fun deleteRecordings(context: Context, id: String) {
        recordingFiles(context, id).forEach { (audio, text) ->
            audio.delete()
            text.delete()
        }
    }

    fun recording(context: Context, id: String, step: Int) =
        File(context.filesDir, "voice_${id}_$step.m4a")

    private fun recordingText(context: Context, id: String, step: Int) =
        File(context.filesDir, "voice_${id}_$step.txt")

    private fun recordingFiles(context: Context, id: String) =
        (0 until maxOf(SCRIPT.size, 8)).map { Pair(recording(context, id, it), recordingText(context, id, it)) }

    /** 녹음에 실제로 읽힌 문장이 기록돼 있으면 그것을, 없으면 기본 대사를 돌려준다. */
    fun textFor(context: Context, id: String, step: Int): String {
        val saved = recordingText(context, id, step).takeIf { it.exists() }?.readText()
        // Without a text file, a step outside SCRIPT's indices throws IndexOutOfBoundsException.
        return saved ?: SCRIPT[step]
    }

    /** 해당 조각의 대사를 기록해 둔다. */
    fun saveText(context: Context, id: String, step: Int) {
        // Stores the current SCRIPT line, so later edits to SCRIPT don't change what textFor
        // returns for this recording.
        recordingText(context, id, step).writeText(SCRIPT[step])
    }

    /** 모든 조각의 오디오와 대사 쌍 */
    fun clips(context: Context, id: String): List<Pair<File, String>> =
        SCRIPT.indices.map { Pair(recording(context, id, it), textFor(context, id, it)) }

    // ── 내부 저장 ─────────────────────────────────────────
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("reader", Context.MODE_PRIVATE)

    private fun save(context: Context, list: List<Speaker>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name)) }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following load sees the new list.
        prefs(context).edit().putString("speakers", arr.toString()).apply()
    }
}
