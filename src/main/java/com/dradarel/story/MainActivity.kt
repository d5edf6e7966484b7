/*
 * Hosts the app's single Compose screen and owns the media objects it needs: one MediaPlayer for
 * every playback and at most one MediaRecorder at a time. The activity hands playFile,
 * startRecording and stopRecording to MainScreen as plain functions, so the UI never touches the
 * media objects directly. MainScreen keeps its state in remembered Compose state. An imported EPUB
 * becomes a Story, and recorded clips for each speaker feed a background build or training job.
 * The chosen voice key becomes a selection, and the Story and selection are attached to and
 * started on OnDeviceBook. A counter bumped after each voice job keys the voice list and the
 * attach effect, so both pick up the new voice.
 */
package com.dradarel.story

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File

internal val Brown = Color(0xFF795548)
internal val Green = Color(0xFF2E7D32)
internal val Purple = Color(0xFF6A1B9A)

/**
 * 앱의 시작 화면: 책 불러오기, 목소리(화자)와 녹음, 내 목소리 만들기·학습, 책 만들기와 듣기,
 * 엔진 테스트 카드를 한 화면에 잇는다.
 */
class MainActivity : ComponentActivity() {
    /** 문단 WAV와 벤치마크 결과를 재생하는 하나뿐인 플레이어 */
    internal val player = MediaPlayer()
    // Null whenever no recording is in progress; stopRecording clears it, so onDestroy only
    // releases a live recorder.
    internal var recorder: MediaRecorder? = null
    // Created in onCreate before setContent, because MainScreen receives it and onDestroy calls
    // stop on it.
    private lateinit var book: OnDeviceBook

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The crash reporter is set up first, and old recordings are migrated before MainScreen
        // first loads the speaker list.
        CrashReporter.install(this)
        CrashReporter.reportPending(this)
        Speakers.migrateOldRecordings(this)
        book = OnDeviceBook(this)
        // MainScreen gets member references, so recording and playback always go through this
        // activity's player and recorder.
        setContent { MaterialTheme { MainScreen(book, ::playFile, ::startRecording, ::stopRecording) } }
    }

    override fun onDestroy() {
        // The book is stopped before the media objects are released, and the player is released
        // last.
        book.stop()
        recorder?.release()
        player.release()
        super.onDestroy()
    }

    private fun playFile(file: File) {
        // reset returns the shared player to idle, so setDataSource can be called again even while
        // an earlier file plays. prepare is synchronous and blocks until the file is ready.
        player.reset()
        player.setDataSource(file.path)
        player.prepare()
        player.start()
    }

    private fun startRecording(id: String, step: Int) {
        // Releases any recorder left from an earlier start before replacing it, so only one
        // recorder holds the microphone.
        recorder?.release()
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            // The setter order follows MediaRecorder's state machine: audio source before output
            // format, format before encoder, and everything before prepare and start.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // The path comes from Speakers.recording for this speaker and step, the same file
            // MainScreen checks to show the done mark.
            setOutputFile(Speakers.recording(this@MainActivity, id, step).path)
            prepare()
            start()
        }
    }

    private fun stopRecording(id: String, step: Int) {
        // stop ends the MPEG-4 file before release, and the field is cleared so later calls see no
        // live recorder.
        recorder?.run { stop(); release() }
        recorder = null
        Speakers.saveText(this, id, step)
    }
}

/**
 * Wraps a titled group of controls in a full-width card tinted with the section colour at 12%
 * alpha, with the title in the full colour.
 */
@Composable
private fun Section(title: String, color: Color, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.12f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = color)
            content()
        }
    }
}

/**
 * All screen state is held in remember rather than saved state, so it resets when the activity is
 * recreated; the passed callbacks are the only route to the media objects.
 */
@Composable
private fun MainScreen(
    book: OnDeviceBook,
    playFile: (File) -> Unit,
    startRecording: (String, Int) -> Unit,
    stopRecording: (String, Int) -> Unit,
) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("reader", Context.MODE_PRIVATE) }
    var notice by remember { mutableStateOf("") }
    var story by remember { mutableStateOf<Story?>(null) }
    var bookError by remember { mutableStateOf("") }
    var speakers by remember { mutableStateOf(Speakers.load(ctx)) }
    // Defaults to the first saved speaker, or null when there is none, which hides the recording
    // section.
    var chosen by remember { mutableStateOf(speakers.firstOrNull()?.id) }
    var name by remember { mutableStateOf("") }
    var speakerError by remember { mutableStateOf("") }
    var recordingStep by remember { mutableStateOf<Int?>(null) }
    // Bumped after every stop so the done marks, remembered per speaker and this counter, are read
    // from disk again.
    var recorded by remember { mutableIntStateOf(0) }
    var canRecord by remember {
        // Checked once when the screen is first composed; the permission launcher updates it
        // afterwards.
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    var voiceRunning by remember { mutableStateOf(false) }
    var voiceStatus by remember { mutableStateOf("") }
    var voiceProgress by remember { mutableFloatStateOf(0f) }
    // Incremented after every voice job, whether it succeeded or failed, to key the voice-choice
    // list and the attach effect.
    var voices by remember { mutableIntStateOf(0) }
    // Either "local:" followed by a speaker id, or "server"; null until a voice chip is picked.
    var voiceKey by remember { mutableStateOf<String?>(null) }

    // Copies the picked document into one fixed cache file, overwriting any earlier import, then
    // parses it. Any exception, such as a null input stream or a failed EpubReader check, becomes
    // bookError while the previous story stays loaded.
    val openBook = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            val file = File(ctx.cacheDir, "book.epub")
            ctx.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            EpubReader.read(file)
        }.onSuccess { story = it; bookError = "" }.onFailure { bookError = it.message ?: it.javaClass.simpleName }
    }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { canRecord = it }

    // Keyed on Unit, so it runs once when the screen enters composition, and the flag is removed
    // after the notice is shown.
    LaunchedEffect(Unit) {
        // 가속 모드에서 죽은 뒤 CrashReporter가 CPU로 되돌렸으면 한 번 알려 준다.
        if (prefs.getBoolean("accel_reset", false)) {
            notice = "지난번 실행이 가속 모드에서 멈춰서 CPU로 되돌렸어요."
            prefs.edit().remove("accel_reset").apply()
        }
    }
    // Recomputed on every recomposition; null when no voice chip is selected.
    val selection = voiceKey?.let { OnDeviceVoices.selectionFor(ctx, it) }
    // Re-attaches the story whenever it, the voice key or the job counter changes, so a voice
    // rebuilt by a job reaches the book.
    LaunchedEffect(story, voiceKey, voices) { story?.let { book.attach(it, selection) } }

    // Does nothing when no speaker is chosen. The job runs on a plain background thread with the
    // thread count from preferences, 6 by default, and its status callback writes straight into
    // screen state. voiceRunning is cleared only after voices is bumped, so the buttons stay
    // disabled until the counter has changed.
    fun runVoiceJob(job: (String, Int, (String, Float) -> Unit) -> Unit) {
        val id = chosen ?: return
        voiceRunning = true
        Thread {
            val threads = prefs.getInt("ondevice_threads", 6)
            runCatching { job(id, threads) { s, p -> voiceStatus = s; voiceProgress = p } }
                .onSuccess { voiceStatus = "완료" }
                .onFailure { voiceStatus = "실패: ${it.message ?: it.javaClass.simpleName}" }
            voices++
            voiceRunning = false
        }.start()
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.error)

        Section("📖 책", Brown) {
            Button(onClick = { openBook.launch(arrayOf("application/epub+zip")) }, modifier = Modifier.fillMaxWidth()) {
                Text("EPUB 불러오기")
            }
            if (bookError.isNotBlank()) Text(bookError, color = MaterialTheme.colorScheme.error)
            story?.let { Text(it.title, style = MaterialTheme.typography.titleSmall) }
        }

        Section("🎙 목소리", Green) {
            speakers.forEach { s ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(selected = chosen == s.id, onClick = { chosen = s.id }, label = { Text(s.name) })
                    // Renames to whatever is in the shared name field, then reloads the list from
                    // storage.
                    OutlinedButton(onClick = { Speakers.rename(ctx, s.id, name); speakers = Speakers.load(ctx) }) {
                        Text("이름 바꾸기")
                    }
                    // After a delete, the selection falls back to the first remaining speaker, and
                    // a voice key that points at the deleted speaker is cleared.
                    OutlinedButton(onClick = {
                        Speakers.delete(ctx, s.id)
                        speakers = Speakers.load(ctx)
                        if (chosen == s.id) chosen = speakers.firstOrNull()?.id
                        if (voiceKey == "local:${s.id}") voiceKey = null
                    }) { Text("삭제") }
                }
            }
            OutlinedTextField(
                value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("이름") }, singleLine = true,
            )
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Speakers.SUGGESTED.forEach { n -> FilterChip(selected = name == n, onClick = { name = n }, label = { Text(n) }) }
            }
            // Speakers.add may throw; its message becomes speakerError, and on success the new
            // speaker is selected.
            Button(onClick = {
                runCatching { Speakers.add(ctx, name) }
                    .onSuccess { speakers = Speakers.load(ctx); chosen = it.id; speakerError = "" }
                    .onFailure { speakerError = it.message ?: "" }
            }, modifier = Modifier.fillMaxWidth()) { Text("목소리 추가") }
            if (speakerError.isNotBlank()) Text(speakerError, color = MaterialTheme.colorScheme.error)
        }

        // Copied into a local so the non-null smart cast holds inside the section's lambdas.
        val id = chosen
        if (id != null) Section("⏺ 녹음", Purple) {
            if (!canRecord) {
                Button(onClick = { askMic.launch(Manifest.permission.RECORD_AUDIO) }) { Text("마이크 권한 허용") }
            } else Speakers.SCRIPT.indices.forEach { step ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // recorded changes after each stop, so the marks are read again
                    val done = remember(id, recorded) { Speakers.recording(ctx, id, step).exists() }
                    Text("${step + 1}. ${Speakers.textFor(ctx, id, step)}${if (done) " ✓" else ""}", Modifier.weight(1f))
                    // While a step records, only its row shows a stop button. Every other record
                    // button is disabled through recordingStep, so only one recording runs at a
                    // time.
                    if (recordingStep == step) {
                        Button(onClick = { stopRecording(id, step); recordingStep = null; recorded++ }) { Text("정지") }
                    } else {
                        OutlinedButton(onClick = { startRecording(id, step); recordingStep = step }, enabled = recordingStep == null) {
                            Text("녹음 ${step + 1}")
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both jobs get the chosen speaker's clips. They are disabled while a job runs or
                // a recording is in progress, so a job never starts on a clip still being written.
                Button(onClick = {
                    runVoiceJob { role, threads, onStatus -> OnDeviceVoices.build(ctx, role, Speakers.clips(ctx, role), threads, onStatus) }
                }, enabled = !voiceRunning && recordingStep == null) { Text("내 목소리 만들기") }
                OutlinedButton(onClick = {
                    runVoiceJob { role, threads, onStatus -> OnDeviceVoices.train(ctx, role, Speakers.clips(ctx, role), threads, onStatus) }
                }, enabled = !voiceRunning && recordingStep == null) { Text("학습") }
            }
            if (voiceRunning) LinearProgressIndicator(progress = { voiceProgress }, modifier = Modifier.fillMaxWidth())
            if (voiceStatus.isNotBlank()) Text(voiceStatus, style = MaterialTheme.typography.bodySmall)
        }

        Section("🔊 책 만들기", Brown) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Lists only speakers that have a local voice, keyed as "local:" plus the id and
                // marked when trained. The server entry is appended outside remember and always
                // comes last.
                val keys = remember(speakers, voices) { speakers.filter { OnDeviceVoices.hasLocal(ctx, it.id) }
                    .map { "local:${it.id}" to it.name + if (OnDeviceVoices.isTrained(ctx, it.id)) " · 학습됨" else "" } } +
                    ("server" to "발행된 목소리")
                // Voice chips are disabled while the book runs, so the selection cannot change
                // mid-run.
                keys.forEach { (key, label) ->
                    FilterChip(selected = voiceKey == key, onClick = { voiceKey = key }, label = { Text(label) }, enabled = !book.running)
                }
            }
            val current = story
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The non-null assertions rely on the enabled condition, which requires a story, a
                // selection and no running book.
                Button(onClick = { book.start(current!!, selection!!) }, enabled = current != null && selection != null && !book.running) {
                    Text("책 만들기")
                }
                OutlinedButton(onClick = { book.stop() }, enabled = book.running) { Text("중지") }
            }
            // Progress appears only once the book reports a positive paragraph total.
            if (book.total > 0) {
                LinearProgressIndicator(progress = { book.progress }, modifier = Modifier.fillMaxWidth())
                Text("${book.readyCount}/${book.total} 문단 준비됨", style = MaterialTheme.typography.bodySmall)
            }
            if (book.status.isNotBlank()) Text(book.status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            current?.paragraphs?.forEachIndexed { i, text ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // A listen button appears only for paragraphs where fileFor returns a file,
                    // and it plays through the activity's shared player.
                    val wav = book.fileFor(i)
                    if (wav != null) OutlinedButton(onClick = { playFile(wav) }) { Text("듣기 ${i + 1}") }
                }
            }
        }

        // The benchmark card is disabled while the book runs and uses the same playback callback.
        OnDeviceBenchCard(enabled = !book.running, playFile = playFile)
    }
}
