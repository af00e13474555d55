/*
 * The app's start: builds the Coach Frame screen, the camera chain (video source, MiniatureFilter,
 * FinishFilter, voice), the viewfinder coordinator and the album, wires the rail controls and the
 * settings list to them, and runs the per-frame tick on the main looper while resumed. Saved state
 * lives in the "lbf" SharedPreferences file.
 */
package com.cydelor.lbf

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup.LayoutParams
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import com.pedro.encoder.input.sources.video.CameraSource
import com.pedro.library.CameraStream
import com.pedro.library.view.PreviewView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Serves as the coordinator's host: the coordinator starts and drops scene jobs through
 * requestScene and cancelScene, keyed by revision. While resumed, the tick feeds the coordinator
 * sensor and filter signals about every 16 ms.
 */
class MainActivity : Activity(), ViewfinderHost {
    internal lateinit var frame: CoachFrameAdapter
    /** The viewfinder's one line of status text. */
    internal lateinit var status: TextView
    internal lateinit var overlay: MemoryUniverseOverlay
    /**
     * Built during construction, before onCreate runs, so it must not touch views or the stream
     * when it is created.
     */
    internal val coordinator = ViewfinderCoordinator(host = this)
    private val prefs by lazy { getSharedPreferences("lbf", MODE_PRIVATE) }
    private val repo by lazy { AlbumRepository(this) }
    private val exporter by lazy { PlaybackExportWorker(this, repo) }
    private val recDir by lazy { File(filesDir, "recordings") }
    private val models by lazy { ModelManager(this) }
    internal val stability by lazy { StabilityAnalyzer(this) }
    private val pose by lazy { PoseTracker(this) }
    private val photoFrames by lazy { PhotoFrameSource(this) }
    private lateinit var stream: CameraStream
    private lateinit var localGen: LocalGenSceneSource
    private val procedural = ProceduralSceneSource()
    /**
     * A copy-on-write list, so topDown can add a stage on the main thread while the GL thread's
     * draw() iterates over its own snapshot.
     */
    private val stages = CopyOnWriteArrayList<SceneStage>()
    // Runs on the coordinator's clock, so the reveal it samples matches the snapshot's times.
    internal val mini = MiniatureFilter(stages) { SystemClock.uptimeMillis() * 1_000_000L }
    internal val finish = FinishFilter()
    /**
     * The transposer is passed as null when the native library reported a load error.
     */
    internal val voice = VoiceChain(CameraStream.SAMPLE_RATE,
        if (NativeTransposer.loadError == null) NativeTransposer.forVoice(CameraStream.SAMPLE_RATE, 8192) else null)
    private val td = TopDownController()
    /**
     * Turned on once by the first supported top-down tap; after that, every tap goes to td.tap().
     */
    private var depthOn = false
    /**
     * The last coordinator state the tick acted on, so locking and clearing run once per change,
     * not on every tick.
     */
    private var seen = VState.SCANNING
    /**
     * Scene jobs still pending, by revision; each entry is removed when its result arrives or when
     * it is cancelled.
     */
    private val jobs = HashMap<Long, Cancelable>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The file being recorded; non-null means a recording is running. recSec is the last whole
     * second shown on the frame.
     */
    private var master: File? = null
    private var recStart = 0L
    private var recSec = 0
    /**
     * The live-stream target; null means stopped, and onStream and retry both check it. attempt
     * counts failures for the backoff.
     */
    private var target: StreamTarget? = null
    private var attempt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first apply is Kotlin's scope function; the trailing one commits the editor. Only
        // String, Float and Int values from the migration are written, and any other type is
        // skipped.
        prefs.edit().apply {
            LookDefaults.migrate(prefs.all).forEach { (k, v) ->
                when (v) { is String -> putString(k, v); is Float -> putFloat(k, v); is Int -> putInt(k, v) }
            }
        }.apply()
        // Both recoveries are wrapped, so a failure shows a toast instead of aborting startup.
        runCatching { repo.resumeRename() }.onFailure { show(it.message) }
        runCatching { exporter.recover(recDir) }.onFailure { show(it.message) }

        frame = CoachFrameAdapter(this)
        // The insets are returned unconsumed after the frame takes the top and bottom of their
        // safe union.
        ViewCompat.setOnApplyWindowInsetsListener(frame) { _, wi ->
            SafeInsets.union(wi).let { frame.setInsets(it.top, it.bottom) }
            wi
        }
        val preview = PreviewView(this)
        status = TextView(this).apply {
            setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(24, 24, 24, 24)
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
        }
        frame.window.addView(preview)
        frame.window.addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        overlay = MemoryUniverseOverlay(this, repo) {
            startActivity(Intent(Intent.ACTION_VIEW, it.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        // The frame stops animating while the album overlay is open and starts again when it
        // closes.
        overlay.onVisibility = { open -> frame.setAnimating(!open) }
        setContentView(frame)
        addContentView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyFrame()

        // The stream's connection callback is moved to the UI thread, so onStream always runs
        // there.
        stream = CameraStream(this, CameraSource()) { ok, why -> runOnUiThread { onStream(ok, why) } }
        // Preview and the normal state use 30 fps; record() prepares again at the slow-motion rate
        // and restores 30 when it stops.
        stream.prepareVideo(W, H, 30)
        mini.onLuma = stability::onSample
        // The filters are added in order, so MiniatureFilter draws first and FinishFilter reads
        // its output.
        stream.addFilter(mini)
        stream.addFilter(finish)
        stream.audioEffect = voice
        // Saved look and voice settings are applied before the preview starts, so the first frames
        // already use them.
        applyLook()
        applyVoice()
        stream.startPreview(preview)

        // engine is a lambda, so model() and the model-file check are read each time it is called,
        // not once here. It returns null when the small model file is not ready.
        localGen = LocalGenSceneSource(
            engine = {
                if (model() == SceneModel.LARGE) Sd15InpaintEngine()
                else models.readyFile(Models.SMALL)?.let(::OrtMiganEngine)
            },
            captureReference = { cb ->
                stream.takePhoto { b ->
                    if (b == null) cb(null, 0, 0)
                    else cb(IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }, b.width, b.height)
                }
            },
            fallback = procedural, genW = 512, genH = 512,
        )

        frame.colorBtn.setOnClickListener {
            // Cycles through the metals and wraps: with six metals, index 5 + 1 = 6 becomes
            // floorMod(6, 6) = 0.
            prefs.edit().putInt("metal", FramePalette.clamp(prefs.getInt("metal", 0) + 1)).apply()
            applyFrame()
        }
        frame.colorBtn.setOnLongClickListener {
            pick("Frame", SceneStyle.PICKER.map { it.label }) {
                prefs.edit().putString("style", SceneStyle.PICKER[it].name).apply()
                // The config is passed unchanged with force = true, because only the style changed
                // and that is read from prefs.
                coordinator.configChanged(now(), coordinator.cfg, force = true)
            }
            true
        }
        frame.stripBtn.setOnClickListener {
            // Moves to the next StripMode by ordinal and wraps to the first entry after the last.
            prefs.edit().putString("strip", StripMode.entries[(strip().ordinal + 1) % StripMode.entries.size].name).apply()
            applyFrame()
        }
        frame.stripBtn.setOnLongClickListener {
            val names = Look.BUILT_IN.keys.toList()
            pick("Looks", names) { prefs.edit().putString("preset", names[it]).apply(); applyLook() }
            true
        }
        // notReady is handed to the controller so it can refuse a capture while the scene is not
        // ready.
        val photos = PhotoCaptureController(stream::takePhoto, mini, finish, repo, ::notReady)
        frame.photoBtn.setOnClickListener { photos.capture { show(it.message) } }
        frame.recBtn.setOnClickListener { record() }
        frame.galleryBtn.setOnClickListener { overlay.show() }
        frame.topDownBtn.setOnClickListener { topDown() }
        frame.gearBtn.setOnClickListener { settings() }
        // Fired on the GL thread that feeds the controller.
        td.onFirstReady = { frame.topDownBtn.post { frame.topDownBtn.buzz() } }
    }

    override fun onResume() {
        super.onResume()
        stability.start()
        pose.start()
        overlay.resumeWeb(true)
        // Pairs with removeCallbacks in onPause, so only one tick chain runs at a time.
        main.post(tick)
    }

    override fun onPause() {
        // The tick is removed before the analyzers stop, so no tick reads a stopped analyzer.
        main.removeCallbacks(tick)
        stability.stop()
        pose.stop()
        overlay.pauseWeb()
        super.onPause()
    }

    override fun onDestroy() {
        stream.release()
        voice.release()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first goes to the overlay; the activity handles it only when the overlay does not.
        if (!overlay.onBack()) super.onBackPressed()
    }

    private val tick = object : Runnable {
        override fun run() {
            val now = now()
            val on = sceneOn()
            if (on) {
                // Runs only while the scene is on; with it off, the coordinator and the snapshot
                // stay frozen.
                coordinator.update(now, Signals(stream.isOnPreview, stability.motion, stability.alignment,
                    mini.uploadedRev, mini.compositeRev, mini.failedRev, pose.tilt))
                mini.snap = coordinator.snap
                // Also catches states entered outside the tick (a reset, a frame change).
                if (coordinator.state != seen) when (coordinator.state) {
                    // On entering REVEALING, the pose and the stability reference are fixed; on
                    // returning to SCANNING, both are cleared.
                    VState.REVEALING -> { pose.lock(); stability.captureReference() }
                    VState.SCANNING -> { pose.clear(); stability.clearReference() }
                    else -> {}
                }
                seen = coordinator.state
            }
            status.text = if (on) coordinator.statusText() else ""
            frame.setPhotoReady(notReady() == null)
            frame.topDownBtn.render(td.state, td.progress, td.reason)
            // Counted from recStart even when not recording, but used only while master is set.
            // For example, recStart 10 000 and now 12 500 give 2, and the frame updates only when
            // this whole second changes.
            val sec = ((now - recStart) / 1000).toInt()
            if (master != null && sec != recSec) {
                recSec = sec
                frame.setRecording(true, sec)
            }
            // Schedules itself again in 16 ms, about once per 60 Hz display frame.
            main.postDelayed(this, 16)
        }
    }

    override fun requestScene(rev: Long, local: Boolean) {
        val style = style()
        // A photo-frame style always uses the photo frames. Otherwise a local request, or the
        // PROCEDURAL model, uses the procedural source, and anything else uses local generation.
        val src = when {
            style.frameId != null -> photoFrames
            !local && model() != SceneModel.PROCEDURAL -> localGen
            else -> procedural
        }
        jobs[rev] = src.prepare(SceneRequest(rev, style, coordinator.cfg.scale), local) { r ->
            jobs.remove(rev)
            when (r) {
                is SceneResult.Ready -> {
                    // An asset that fails validate() never reaches the filter, but its result is
                    // still reported, with valid = false.
                    val valid = r.asset.validate()
                    if (valid) mini.scene = r.asset
                    coordinator.onSceneResult(rev, true, valid, now())
                }
                is SceneResult.Failed -> coordinator.onSceneResult(rev, false, false, now(), r.reason)
            }
        }
    }

    override fun cancelScene(rev: Long) {
        // Does nothing when the job has already finished and removed itself.
        jobs.remove(rev)?.cancel()
    }

    private fun record() {
        // The file is captured before master is cleared, so the stop branch can still hand it to
        // the exporter.
        val m = master
        if (m == null) {
            val f = File(recDir.apply { mkdirs() }, "LBF_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.mp4")
            // The capture fps comes from the slow-motion rate and the look's speed, rounded to a
            // whole number.
            stream.prepareVideo(W, H, SlowMotion.recordFps(slowRate(), speed()).roundToInt())
            stream.startRecord(f.path)
            master = f
            recStart = now()
            recSec = 0
            frame.setRecording(true, 0)
        } else {
            stream.stopRecord()
            stream.prepareVideo(W, H, 30)
            master = null
            frame.setRecording(false, 0)
            // The export plays the master at the speed SlowMotion derives, and any failure is
            // shown as a toast.
            exporter.enqueue(m, SlowMotion.exportSpeed(slowRate(), speed()), BITRATE) { show(it.message) }
        }
    }

    private fun topDown() {
        if (depthOn) {
            if (td.tap()) frame.topDownBtn.buzz()
            return
        }
        val c = ArCoreGate.check(this, userTap = true)
        // An unsupported device leaves depthOn false, so the next tap runs the check again.
        if (!c.ok) return td.setSupport(false, c.reason)
        depthOn = true
        // These global flags are set before the AR source starts.
        PerspectiveFlags.enabled = true
        PerspectiveFlags.topDown = td
        // Added before the source change, whose restart sets the filters up again.
        stages += PerspectiveStage(assets)
        // Before the source starts, so a failure it reports is not overwritten.
        td.setSupport(true)
        td.setEngine(true)
        stream.changeVideoSource(ArCoreGate.create(this) { td.setSupport(false, it) })
    }

    private fun settings() {
        // Insertion order is kept, so the index picked in the dialog maps to the action of the
        // same entry. The labels show values as they are when the list opens.
        val items = linkedMapOf<String, () -> Unit>(
            "Album name: ${repo.albumName}" to ::renameAlbum,
            "Miniature scene: ${if (sceneOn()) "on" else "off"}" to {
                prefs.edit().putBoolean("scene", !sceneOn()).apply()
                // Drops the held scene and resets the coordinator, so toggling the scene starts
                // again from scanning.
                mini.scene = null
                coordinator.reset(now())
            },
            "Scene model: ${model().label}" to ::chooseModel,
            "Voice: ${if (voiceMode() == "off") "off" else VoiceMath.label(voiceMode() == "st", voiceValue())}" to ::chooseVoice,
            "Slow motion: ${SlowMotion.PRESETS.entries.firstOrNull { it.value == slowRate() }?.key ?: "off"}" to {
                val labels = listOf("Off") + SlowMotion.PRESETS.keys
                // A label with no preset entry, such as "Off", stores 0.
                pick("Slow motion", labels) { prefs.edit().putFloat("slowMo", SlowMotion.PRESETS[labels[it]] ?: 0f).apply() }
            },
            "Live stream: ${target?.redacted ?: "off"}" to ::liveStream,
            "Voice self-test" to {
                // The self-test runs off the main thread, and only its report dialog goes back to
                // the UI thread.
                thread {
                    val report = VoiceSelfTest.run()
                    runOnUiThread { AlertDialog.Builder(this).setTitle("Voice self-test").setMessage(report).show() }
                }
            },
        )
        pick("Settings", items.keys.toList()) { items.values.toList()[it]() }
    }

    private fun renameAlbum() {
        val name = EditText(this).apply { setText(repo.albumName) }
        AlertDialog.Builder(this).setTitle("Album name").setView(name)
            .setPositiveButton("Rename") { _, _ -> runCatching { repo.rename(name.text.toString()) }.onFailure { show(it.message) } }
            .show()
    }

    private fun chooseModel() = pick("Scene model", SceneModel.entries.map { it.label }) {
        prefs.edit().putString("model", SceneModel.entries[it].name).apply()
        val spec = when (SceneModel.entries[it]) {
            SceneModel.SMALL -> Models.SMALL
            SceneModel.LARGE -> Models.LARGE
            // The procedural model needs no download, so the dialog is skipped for it.
            SceneModel.PROCEDURAL -> return@pick
        }
        AlertDialog.Builder(this).setTitle(spec.label).setMessage(models.status(spec))
            .setPositiveButton("Download") { _, _ -> models.download(spec) { show(models.status(spec)) } }
            .setNegativeButton("Cancel") { _, _ -> models.cancel() }
            .show()
    }

    private fun chooseVoice() {
        // Values from min up to max in steps of VoiceMath.STEP.
        fun grid(min: Float, max: Float) = generateSequence(min) { it + VoiceMath.STEP }.takeWhile { it <= max }
        val opts = listOf("off" to 0f) + grid(VoiceMath.OCT_MIN, VoiceMath.OCT_MAX).map { "oct" to it } +
            grid(VoiceMath.SEMI_MIN, VoiceMath.SEMI_MAX).map { "st" to it }
        pick("Voice", opts.map { (m, v) -> if (m == "off") "Off" else VoiceMath.label(m == "st", v) }) {
            // Index 0 is "off". It writes only the mode, so the last pitch value is kept for when
            // the voice is turned on again.
            prefs.edit().putString("voice", opts[it].first).apply { if (it > 0) putFloat("voiceSemi", opts[it].second) }.apply()
            applyVoice()
        }
    }

    private fun liveStream() {
        val server = EditText(this).apply { hint = "rtmps://server/app" }
        val key = EditText(this).apply { hint = "Stream key" }
        AlertDialog.Builder(this).setTitle("Live stream")
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(server); addView(key) })
            .setPositiveButton("Start") { _, _ ->
                try {
                    // parse throws IllegalArgumentException for bad input, which is shown as a
                    // toast. A new start resets the retry count.
                    target = StreamTarget.parse(server.text.toString(), key.text.toString())
                    attempt = 0
                    stream.startStream(target!!.full)
                } catch (e: IllegalArgumentException) {
                    show(e.message)
                }
            }
            .setNegativeButton("Stop") { _, _ -> target = null; main.removeCallbacks(retry); stream.stopStream() }
            .show()
    }

    private fun onStream(ok: Boolean, why: String) {
        // A connection that lands after Stop is closed again.
        val t = target ?: return stream.stopStream()
        if (ok) { attempt = 0; show("Live: ${t.redacted}"); return }
        // Post-increment, so the first failure asks for the delay of attempt 0. A null delay means
        // give up, and the target is cleared.
        val delay = StreamTarget.backoffMs(attempt++, Random.nextDouble())
        if (delay == null) { target = null; show("Live stream failed: $why") }
        else { show("Live stream: $why, retrying"); main.postDelayed(retry, delay) }
    }

    /**
     * The target is read when the retry runs, so a Stop in between makes it do nothing.
     */
    private val retry = Runnable { target?.let { stream.startStream(it.full) } }

    private fun applyFrame() = frame.setLook(prefs.getInt("metal", 0), strip())

    private fun applyLook() {
        val p = look()
        mini.params = p
        // Both filters get the same params array.
        finish.params = p
    }

    private fun applyVoice() {
        voice.targetRatio = VoiceMath.ratio(voiceMode() == "st", voiceValue())
        voice.enabled = voiceMode() != "off"
    }

    private fun voiceMode() = prefs.getString("voice", "off")
    /**
     * One key, voiceSemi, holds both octave and semitone values, so the stored value is snapped
     * into the range of the current mode.
     */
    private fun voiceValue(): Float = prefs.getFloat("voiceSemi", LookDefaults.VOICE_SEMI).let {
        if (voiceMode() == "st") VoiceMath.snap(it, VoiceMath.SEMI_MIN, VoiceMath.SEMI_MAX)
        else VoiceMath.snap(it, VoiceMath.OCT_MIN, VoiceMath.OCT_MAX)
    }

    /**
     * A stored preset that is not built in falls back to the default; intensity defaults to 1.
     */
    private fun look() = Look.effective(
        Look.BUILT_IN[prefs.getString("preset", Look.DEFAULT)] ?: Look.BUILT_IN.getValue(Look.DEFAULT),
        prefs.getFloat("intensity", 1f))
    private fun speed() = look()[Look.idx("speed")]
    private fun slowRate() = prefs.getFloat("slowMo", 0f)
    /**
     * The stored names must match an entry, because valueOf throws IllegalArgumentException for
     * any other name.
     */
    private fun strip() = StripMode.valueOf(prefs.getString("strip", StripMode.COACH.name)!!)
    private fun style() = SceneStyle.valueOf(prefs.getString("style", SceneStyle.PICKER[0].name)!!)
    private fun model() = SceneModel.valueOf(prefs.getString("model", SceneModel.SMALL.name)!!)
    private fun sceneOn() = prefs.getBoolean("scene", true)
    /**
     * With the scene off there is never a reason to block a photo.
     */
    private fun notReady() = if (sceneOn()) coordinator.photoNotReadyReason() else null
    private fun now() = SystemClock.uptimeMillis()

    private fun pick(title: String, items: List<String>, then: (Int) -> Unit) {
        // The callback gets the index of the tapped item, in the order of items.
        AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { _, i -> then(i) }.show()
    }

    private fun show(msg: String?) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * The video is 720 by 1280, portrait, and exports use 8 Mbit/s.
     */
    private companion object {
        const val W = 720
        const val H = 1280
        const val BITRATE = 8_000_000
    }
}
