/*
 * Manages the model files under the app's "models" directory and runs their downloads one at a
 * time on a background thread. readyFile() decides whether a model can be used: it checks the
 * size, then hashes the file, but only the first time per id in the session. download() records
 * the active spec, hands the work to ModelDownloader on the worker thread, and posts onEnd to the
 * main thread. The volatile fields active, progress, lastError and lastErrorId are written by the
 * worker and read by status() to build the UI text.
 */
package com.cydelor.lbf

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * Owns model files on disk and their background download.
 * A model is either installed-and-verified or treated as absent.
 * The verification digest is computed once per model per session and cached.
 */
class ModelManager(private val ctx: Context) {
    private val dir = File(ctx.filesDir, "models")
    private val dl = ModelDownloader(dir)
    /**
     * One daemon thread runs downloads in order, and it does not keep the process alive.
     */
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "model-dl").apply { isDaemon = true } }
    /**
     * Only successful checks are recorded. A file that fails verification is hashed again on the
     * next call.
     */
    private val verified = HashSet<String>() // model ids verified this session

    @Volatile private var active: ModelSpec? = null
    @Volatile private var lastError: String? = null
    @Volatile private var lastErrorId: String? = null // the model whose attempt set lastError
    @Volatile private var progress = 0L // bytes done for `active`

    fun installed(s: ModelSpec) = dl.isInstalled(s)

    /** The model file to run now, or null if it is missing or fails verification. Hashes once per model. */
    fun readyFile(s: ModelSpec): File? {
        if (!dl.isInstalled(s)) return null
        if (s.id !in verified) {
            // A failed check returns null but does not delete the file.
            if (dl.verify(s)) verified += s.id else return null
        }
        return dl.file(s)
    }

    fun status(s: ModelSpec): String = when {
        // Whole-MB integer division, so 27_500_000 bytes shows as 27.
        active?.id == s.id -> "Downloading ${progress / 1_000_000} / ${s.bytes / 1_000_000} MB"
        installed(s) -> "Installed"
        // Shown when some bytes are on disk but the model is not installed. Any error from the
        // last attempt on this model is appended in parentheses.
        dl.partialBytes(s) > 0 -> "Paused at ${dl.partialBytes(s) / 1_000_000} MB${error(s)}"
        else -> "Not downloaded${error(s)}"
    }

    private fun error(s: ModelSpec) = lastError?.takeIf { lastErrorId == s.id }?.let { " ($it)" } ?: ""

    val downloading: Boolean get() = active != null

    /** True when the active network is unmetered and has internet access. */
    fun unmetered(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Start (or resume) a download; [onEnd] runs on the main thread when it finishes. */
    fun download(s: ModelSpec, onEnd: () -> Unit) {
        // While a download is running, a second call returns at once and never calls its onEnd.
        if (active != null) return
        lastErrorId = s.id
        // On this path onEnd runs at once on the caller's thread instead of being posted.
        if (s.wifiOnly && !unmetered()) { lastError = "needs Wi-Fi"; onEnd(); return }
        active = s; lastError = null
        // Progress starts from the bytes already on disk, so a resumed download does not show 0 at
        // first.
        progress = dl.partialBytes(s)
        exec.execute {
            val r = dl.download(s) { done, _ -> progress = done }
            // The status text stores a Failed reason or "cancelled". A success clears it to null.
            lastError = (r as? DownloadResult.Failed)?.reason
                ?: if (r == DownloadResult.Cancelled) "cancelled" else null
            // Cleared before onEnd is posted, so onEnd already sees downloading as false.
            active = null
            Handler(Looper.getMainLooper()).post(onEnd)
        }
    }

    /**
     * Only sets the flag. The worker then returns Cancelled, and that clears active.
     */
    fun cancel() { dl.cancel() }
}
