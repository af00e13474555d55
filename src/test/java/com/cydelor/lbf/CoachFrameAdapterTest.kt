/*
 * Draws a CoachFrameAdapter laid out at 540×1170 into a bitmap to check what setLook picks. An
 * index of FramePalette.SIZE + 2 selects METAL[2], which is labelled as colour 3. The tinted strip
 * is labelled Strip tint and changes the left rail's colour. The off mode leaves the strip button
 * with no colour.
 */
package com.cydelor.lbf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoachFrameAdapterTest {
    /**
     * Measured and laid out once, so draw renders at the full size that railPixel samples.
     */
    private val frame = CoachFrameAdapter(RuntimeEnvironment.getApplication()).apply {
        measure(MeasureSpec.makeMeasureSpec(540, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1170, MeasureSpec.EXACTLY))
        layout(0, 0, 540, 1170)
    }

    /** Colour of the metal in the left rail, halfway down. */
    private fun railPixel(): Int {
        val b = Bitmap.createBitmap(540, 1170, Bitmap.Config.ARGB_8888)
        frame.draw(Canvas(b))
        return b.getPixel(3, 585)
    }

    @Test fun setLookPicksAClampedMetalAndTheStripOfEachMode() {
        frame.setLook(0, StripMode.COACH)
        val plum = railPixel()

        frame.setLook(FramePalette.SIZE + 2, StripMode.TINTED)
        assertEquals(FramePalette.METAL[2], frame.colorBtn.swatch)
        assertTrue(frame.colorBtn.contentDescription.startsWith("Frame colour 3 of ${FramePalette.SIZE}"))
        assertEquals("Strip tint", frame.stripBtn.label)
        assertNotEquals(plum, railPixel())

        frame.setLook(0, StripMode.OFF)
        assertNull(frame.stripBtn.stripColor)
    }
}
