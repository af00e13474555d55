/*
 * Stand-in for RootEncoder's camera stream: a video source rendering into a texture, a GL filter
 * chain drawn by a render thread (each filter into its own framebuffer, reading the texture of the
 * one before), photos read back from the last filter's output, a microphone whose 16-bit PCM
 * passes through an audio effect into the recorded master file (a WAV file: the stand-in records no
 * picture) and the live connection, and a TCP connection to the stream URL's host and port.
 * Plain: under the host GL draws nothing.
 */
package com.pedro.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.opengl.GLES20
import com.pedro.encoder.input.audio.CustomAudioEffect
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.view.PreviewView
import com.pedro.library.view.TakePhotoCallback
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class CameraStream(
    private val context: Context,
    private var videoSource: VideoSource,
    /** Called on a background thread: true once connected, false with the reason on a failure. */
    private val onConnection: (ok: Boolean, reason: String) -> Unit,
) {
    /** Runs over every microphone buffer while recording or streaming. */
    @Volatile var audioEffect: CustomAudioEffect? = null
    private val filters = CopyOnWriteArrayList<BaseFilterRender>()
    private val photos = ConcurrentLinkedQueue<TakePhotoCallback>()
    private val texture = SurfaceTexture(false)
    private var width = 720
    private var height = 1280
    @Volatile private var fps = 30
    private var render: Thread? = null
    private var preview: PreviewView? = null
    private var mic: Thread? = null
    @Volatile private var master: RandomAccessFile? = null
    @Volatile private var socket: Socket? = null

    @Volatile var isOnPreview = false
        private set

    /** Output size and frame rate; the render loop draws at [fps]. */
    fun prepareVideo(width: Int, height: Int, fps: Int) {
        this.width = width; this.height = height; this.fps = fps
    }

    /** Filters draw in the order they were added, each reading the one before. */
    fun addFilter(filter: BaseFilterRender) { filters += filter }

    fun startPreview(view: PreviewView) {
        preview = view
        videoSource.width = width
        videoSource.height = height
        videoSource.create(width, height, fps, 0)
        videoSource.start(texture)
        isOnPreview = true
        render = thread(isDaemon = true, name = "stream-gl") { renderLoop() }
    }

    private fun stopPreview() {
        isOnPreview = false
        render?.join()
        render = null
        videoSource.stop()
    }

    /** Restarts the preview on [source], so the filters are set up again in a fresh GL pass. */
    fun changeVideoSource(source: VideoSource) {
        stopPreview()
        videoSource.release()
        videoSource = source
        startPreview(preview!!)
    }

    private fun renderLoop() {
        // The camera's texture, which the source's SurfaceTexture fills and the first filter reads.
        val cam = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }
        texture.attachToGLContext(cam[0])
        // Each set-up filter's colour texture, which its framebuffer draws into and the next filter reads.
        val out = LinkedHashMap<BaseFilterRender, Int>()
        while (isOnPreview) {
            texture.updateTexImage()
            var tex = cam[0]
            for (f in filters) {
                f.previousTexId = tex
                tex = out.getOrPut(f) { setUp(f) }
                f.draw()
            }
            photos.poll()?.onTakePhoto(readOutput(filters.lastOrNull()?.renderHandler?.fboId?.get(0) ?: 0))
            Thread.sleep(1000L / fps)
        }
        out.forEach { (f, t) ->
            f.release()
            GLES20.glDeleteFramebuffers(1, f.renderHandler.fboId, 0)
            GLES20.glDeleteTextures(1, intArrayOf(t), 0)
        }
        texture.detachFromGLContext()
        GLES20.glDeleteTextures(1, cam, 0)
    }

    /** Gives [f] the output size and its own framebuffer with a colour texture, then sets it up; returns that texture. */
    private fun setUp(f: BaseFilterRender): Int {
        val t = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glGenFramebuffers(1, f.renderHandler.fboId, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, f.renderHandler.fboId[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, t[0], 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        f.width = width; f.height = height
        f.initGlFilter(context)
        return t[0]
    }

    /** The next drawn frame as a Bitmap of the output size. */
    fun takePhoto(callback: TakePhotoCallback) { photos += callback }

    private fun readOutput(fbo: Int): Bitmap {
        val px = ByteBuffer.allocateDirect(width * height * 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(px) }
    }

    /** Writes the master file at [path] until [stopRecord]: a WAV header, then the PCM. */
    fun startRecord(path: String) {
        master = RandomAccessFile(path, "rw").apply { setLength(0); write(wavHeader(0)) }
        listen()
    }

    /** Fills the header's sizes in and closes the master. */
    fun stopRecord() = synchronized(this) {
        master?.run { seek(0); write(wavHeader(length().toInt() - 44)); close() }
        master = null
    }

    /** A RIFF/WAVE header for [bytes] of 16-bit mono PCM at [SAMPLE_RATE]. */
    private fun wavHeader(bytes: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(bytes).array()

    /** Connects on a background thread to the host and port of [url] (1935, or 443 for rtmps). */
    fun startStream(url: String) {
        thread(isDaemon = true, name = "stream-connect") {
            val u = URI(url)
            try {
                val s = Socket()
                s.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else if (u.scheme == "rtmps") 443 else 1935), 5000)
                socket = s
                listen()
                onConnection(true, "Connected")
            } catch (e: Exception) {
                onConnection(false, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun stopStream() = synchronized(this) {
        socket?.close()
        socket = null
    }

    /** Starts the microphone thread unless it runs; it ends once neither a record nor a stream is on. */
    private fun listen() = synchronized(this) {
        if (mic == null) mic = thread(isDaemon = true, name = "stream-mic") { micLoop() }
    }

    private fun micLoop() {
        val frames = SAMPLE_RATE / 50 // 20 ms buffers
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, frames * 8)
        val buf = ByteArray(frames * 2)
        rec.startRecording()
        // Keeps to real time where a read returns at once.
        var due = System.nanoTime()
        while (true) {
            val n = rec.read(buf, 0, buf.size)
            synchronized(this) {
                if (master == null && socket == null) { mic = null; rec.stop(); rec.release(); return }
                if (n > 0) {
                    val pcm = audioEffect?.process(buf.copyOf(n)) ?: buf.copyOf(n)
                    master?.write(pcm)
                    try { socket?.getOutputStream()?.write(pcm) } catch (e: Exception) {
                        socket?.close()
                        socket = null
                        onConnection(false, "Connection lost")
                    }
                }
            }
            due += 20_000_000L
            ((due - System.nanoTime()) / 1_000_000L).let { if (it > 0) Thread.sleep(it) }
        }
    }

    fun release() {
        stopStream()
        stopRecord()
        if (isOnPreview) stopPreview()
        videoSource.release()
    }

    companion object {
        const val SAMPLE_RATE = 48000
    }
}
