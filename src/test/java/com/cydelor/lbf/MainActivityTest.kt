/*
 * Drives the real MainActivity under Robolectric. Each test registers a MediaStoreStandIn, taps
 * frame buttons and settings dialogs, then reads back toasts, dialogs, preferences and filter
 * state. Camera, recording and streaming results arrive from other threads, so until advances the
 * main looper in host time and sleeps in real time until a condition holds. launch records its
 * controller so close can tear the activity down. close also resets PerspectiveFlags, static state
 * that would otherwise carry into the next test.
 */
package com.cydelor.lbf

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import com.cydelor.lbf.stubs.MediaStoreStandIn
import com.pedro.library.CameraStream
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the preference store the activity uses, so a test can seed it before launch and read
     * back what launch wrote.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lbf", 0)
    private var ctl: ActivityController<MainActivity>? = null

    @Before fun register() = MediaStoreStandIn.register()
    @After fun close() {
        // Also called mid-test to simulate a restart; the next launch then replaces ctl.
        ctl?.pause()?.stop()?.destroy()
        PerspectiveFlags.enabled = false
        PerspectiveFlags.topDown = null
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { ctl = it }.get()

    /** Runs the main looper on the host clock, beside the camera chain's threads, until [done]. */
    private fun until(done: () -> Boolean) {
        // Allows up to 800 rounds of 50 ms looper time plus 10 ms real sleep, about 40 s of host
        // time, before failing.
        repeat(800) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun confirm() { dialog().getButton(BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Opens the gear menu and picks an item by position. The tests use 0 for the album name, 2 for
     * the scene model, 3 for voice, 4 for slow motion, 5 for the stream and 6 for the voice
     * self-test.
     */
    private fun setting(a: MainActivity, item: Int) { a.frame.gearBtn.performClick(); shadowOf(dialog()).clickOnItem(item) }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test fun launchMigratesAnUntouchedOldLookOnce() {
        prefs.edit().putString("preset", LookDefaults.OLD_FACTORY).commit()
        launch()
        assertEquals(LookDefaults.NATURAL, prefs.getString("preset", null))
        assertEquals(LookDefaults.VERSION, prefs.getInt(LookDefaults.PREF_VERSION, 0))
    }

    @Test fun frameAndStripTapsStepTheirLookAndKeepIt() {
        val a = launch()
        a.frame.colorBtn.performClick()
        a.frame.stripBtn.performClick()
        // One tap steps the colour button to METAL[1] and the strip button to its tint mode. The
        // relaunch shows the colour choice outlives the activity.
        assertEquals(FramePalette.METAL[1], a.frame.colorBtn.swatch)
        assertEquals("Strip tint", a.frame.stripBtn.label)
        close()
        assertEquals(FramePalette.METAL[1], launch().frame.colorBtn.swatch)
    }

    @Test fun stripLongPressAppliesTheChosenLookToBothFilters() {
        val a = launch()
        a.frame.stripBtn.performLongClick()
        // The picker lists Look.BUILT_IN in key order. The chosen look lands at full strength in
        // both the miniature filter and the finish filter.
        shadowOf(dialog()).clickOnItem(Look.BUILT_IN.keys.indexOf(Look.CLASSIC))
        val want = Look.effective(Look.BUILT_IN.getValue(Look.CLASSIC), 1f)
        assertArrayEquals(want, a.mini.params, 0f)
        assertArrayEquals(want, a.finish.params, 0f)
    }

    @Test fun stillPhoneReachesFocusedWithDrawnSceneThenPhotoSavesOneJpeg() {
        val a = launch()
        a.frame.colorBtn.performLongClick()
        shadowOf(dialog()).clickOnItem(SceneStyle.PICKER.indexOf(SceneStyle.CARDBOARD))
        a.frame.photoBtn.performClick()
        // Before FOCUSED a photo tap only explains itself. Afterwards the status line is empty,
        // and the second tap saves exactly one still and no video.
        assertEquals("Still focusing. Photo unlocks when the scene is ready.", toast())
        until { a.coordinator.state == VState.FOCUSED }
        assertEquals("", a.status.text.toString())
        a.frame.photoBtn.performClick()
        until { toast()!!.startsWith("Photo saved 720×1280") }
        assertEquals(listOf(false), AlbumRepository(a).list().map { it.video })
    }

    @Test fun miniatureSceneOffIsTheNormalCameraReadyForPhotos() {
        val a = launch()
        setting(a, 1)
        until { a.frame.photoBtn.ready }
        assertEquals("", a.status.text.toString())
    }

    @Test fun recordThenStopExportsOneVideoAtTheSlowMotionTimesLookSpeed() {
        val a = launch()
        setting(a, 4)
        shadowOf(dialog()).clickOnItem(2) // Slow 50%, times Natural's 1.5
        a.frame.recBtn.performClick()
        until { a.frame.recBtn.label == "REC 0:01" }
        a.frame.recBtn.performClick()
        assertEquals("Record", a.frame.recBtn.label)
        // 16-bit mono PCM after the 44-byte WAV header.
        val master = File(a.filesDir, "recordings").listFiles()!!.single { it.extension == "mp4" }
        // Each second of 16-bit mono audio takes 2 × SAMPLE_RATE bytes, so the master's length in
        // milliseconds is its sample bytes × 1000 divided by that.
        val masterMs = (master.length() - 44) * 1000.0 / (2 * CameraStream.SAMPLE_RATE)
        until { toast() != null }
        val video = AlbumRepository(a).list().single()
        assertTrue(video.name.endsWith("_0.75x.mp4"))
        // Exporting at 0.75x stretches the duration by 1/0.75: a 1000 ms master gives about 1333
        // ms, within 20 ms.
        assertEquals(masterMs / 0.75, video.durMs.toDouble(), 20.0)
        assertEquals("Saved 0.75x (${video.durMs / 1000.0} s)", toast())
    }

    @Test fun composedFramesReachTheStabilityAnalyzerAsLumaThumbnailsOfOneSize() {
        val a = launch()
        val sizes = CopyOnWriteArrayList<Pair<Int, Int>>()
        val feed = a.mini.onLuma!!
        // Wraps the activity's luma callback to record each thumbnail's size and check its buffer
        // holds width × height bytes. It then forwards the thumbnail so the analyzer still sees
        // every frame.
        a.mini.onLuma = { luma, w, h -> assertEquals(w * h, luma.size); sizes += w to h; feed(luma, w, h) }
        until { sizes.size >= 3 }
        assertEquals(setOf(16 to 28), sizes.toSet())
        val prev = StabilityAnalyzer::class.java.getDeclaredField("prev").apply { isAccessible = true }
        // Reads the analyzer's private prev buffer to confirm it kept one 16×28 frame of 448
        // bytes.
        assertEquals(16 * 28, (prev.get(a.stability) as ByteArray).size)
    }

    @Test fun topDownTapStartsTheDepthCamera() {
        val a = launch()
        a.frame.topDownBtn.performClick()
        assertTrue(PerspectiveFlags.enabled)
        assertEquals(TdState.SCANNING, PerspectiveFlags.topDown!!.state)
        // Waits for depth-camera metadata that is tracking and stamped with the current session
        // epoch, so frames from an earlier session can't satisfy it.
        until { FrameMetaBox.latest?.run { tracking && sessionEpoch == FrameMetaBox.epoch } == true }
        assertFalse(a.frame.topDownBtn.stateDescription!!.startsWith("unavailable"))
    }

    @Test fun galleryOpensAndBackClosesItBeforeTheApp() {
        val a = launch()
        a.frame.galleryBtn.performClick()
        assertTrue(a.overlay.isOpen)
        // The first back press closes the gallery overlay without finishing; only the second one
        // finishes the activity.
        a.onBackPressed()
        assertFalse(a.overlay.isOpen)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun badAlbumNameShowsItsMessageAndKeepsTheName() {
        val a = launch()
        setting(a, 0)
        (shadowOf(dialog()).view as EditText).setText("a/b")
        confirm()
        // A slash is rejected with a message naming every banned character, and the album keeps
        // AlbumNames.DEFAULT.
        assertEquals("No / \\ : * ? \" < > | in the name", toast())
        assertEquals(AlbumNames.DEFAULT, AlbumRepository(a).albumName)
    }

    @Test fun smallModelShowsItsDownloadStatus() {
        val a = launch()
        setting(a, 2)
        shadowOf(dialog()).clickOnItem(SceneModel.SMALL.ordinal)
        assertEquals("Not downloaded", shadowOf(dialog()).message)
    }

    @Test fun voiceSelfTestReportIsShown() {
        val a = launch()
        setting(a, 6)
        until { shadowOf(dialog()).title == "Voice self-test" }
        assertTrue(shadowOf(dialog()).message.startsWith("VOICE SELF-TEST PASS"))
    }

    @Test fun voiceSettingSetsTheChainsRatio() {
        val a = launch()
        setting(a, 3)
        // Finds the item by its VoiceMath label rather than by position, then checks that the
        // voice chain took the matching ratio.
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.map { it.toString() }.indexOf(VoiceMath.label(true, 4f)))
        assertTrue(a.voice.enabled)
        assertEquals(VoiceMath.ratio(true, 4f), a.voice.targetRatio)
    }

    @Test fun streamToAClosedLocalPortRetriesUntilItConnects() {
        // Binding and closing a socket yields a local port that nothing listens on, so the first
        // connect is refused.
        val port = ServerSocket(0).use { it.localPort }
        val a = launch()
        setting(a, 5)
        val fields = shadowOf(dialog()).view as LinearLayout
        (fields.getChildAt(0) as EditText).setText("rtmp://localhost:$port/live")
        (fields.getChildAt(1) as EditText).setText("key")
        confirm()
        until { toast() == "Live stream: Connection refused, retrying" }
        // Once a server listens on that port, the retry connects. The success toast shows only the
        // scheme and host, with the rest elided.
        ServerSocket(port).use { until { toast() == "Live: rtmp(s)://localhost/…" } }
    }
}
