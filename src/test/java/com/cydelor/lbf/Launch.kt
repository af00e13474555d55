package com.cydelor.lbf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.cydelor.lbf.stubs.MediaStoreStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app in the host; not a unit test (surefire's default patterns skip it). Run with
 * `mvn test -Dtest=Launch`: prints the viewfinder's status text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Launch {
    @Test fun launch() {
        MediaStoreStandIn.register()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper runs on the host's clock; the camera chain's threads run beside it.
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        println("Viewfinder status: \"${act.status.text}\" (${act.coordinator.state})")
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${File("target/screen.png").absolutePath}")
    }
}
