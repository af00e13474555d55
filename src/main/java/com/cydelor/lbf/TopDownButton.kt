/*
 * Custom View drawing a round toggle: a tinted disc, a faint ring, a clockwise progress arc from
 * the top and a frame-and-arrow glyph, with colors and alphas chosen from the current TdState.
 * render stores state and progress, updates the accessibility state description and redraws only
 * when either changed. buzz gives haptic feedback.
 */
package com.cydelor.lbf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

import androidx.core.view.ViewCompat

// Round top-down toggle. `render` sets the visual state and the
// accessibility state description.
class TopDownButton(ctx: Context) : View(ctx) {
    private val density = resources.displayMetrics.density

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * density; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * density; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val box = RectF()
    private var state = TdState.OFF
    private var progress = 0f

    init {
        contentDescription = "Top-down view"
        isClickable = true; isFocusable = true
        // initial state description
        render(TdState.OFF, 0f, "")
    }

    fun render(s: TdState, p: Float, why: String) {
        // Unchanged state and progress skip the redraw but still refresh the description, since
        // why may differ; the init call takes this path because the fields start at OFF and 0.
        if (s == state && p == progress) { ViewCompat.setStateDescription(this, describe(s, why)); return }
        // Fields are stored before describe, which reads progress for the percentage.
        state = s; progress = p
        ViewCompat.setStateDescription(this, describe(s, why))
        invalidate()
    }

    private fun describe(s: TdState, why: String) = when (s) {
        TdState.UNSUPPORTED -> "unavailable" + if (why.isNotEmpty()) ": $why" else ""
        TdState.OFF -> "off, tap to start the depth camera"
        TdState.SCANNING -> "scanning, hold still"
        TdState.STABILIZING -> "hold still, ${(progress * 100f).toInt()} percent"
        TdState.READY -> "ready, tap to start"
        TdState.ACTIVE -> "on, tap to turn off"
        TdState.REACQUIRING -> "re-centering, hold still"
    }

    fun buzz() {
        // CONFIRM exists from API 30, so older devices fall back to KEYBOARD_TAP.
        performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f
        // Inset by the 3 dp ring stroke so the stroke, centered on the circle, stays inside the
        // view.
        val r = minOf(w, h) / 2f - 3f * density
        val accent = 0xFFFFC857.toInt() // warm accent
        val active = state == TdState.ACTIVE
        val bright = state == TdState.READY || active || state == TdState.REACQUIRING
        val dim = state == TdState.UNSUPPORTED

        fill.color = if (active) accent else 0xCC14121A.toInt()
        // Setting alpha after color replaces the color's own alpha byte.
        fill.alpha = if (dim) 120 else if (state == TdState.OFF) 170 else 255
        c.drawCircle(cx, cy, r, fill)

        ring.color = 0x55ffffff; ring.alpha = if (dim) 40 else 90
        c.drawCircle(cx, cy, r, ring)
        val sweep = when (state) {
            // Progress fills the arc proportionally, clamped to 0..1: 0.4 gives 144 degrees.
            TdState.STABILIZING, TdState.REACQUIRING -> 360f * progress.coerceIn(0f, 1f)
            TdState.READY, TdState.ACTIVE -> 360f
            else -> 0f
        }
        if (sweep > 0f) {
            // ACTIVE swaps to a dark arc and glyph over the accent disc.
            ring.color = if (active) 0xFF14121A.toInt() else accent; ring.alpha = 255
            box.set(cx - r, cy - r, cx + r, cy + r)
            // Starts at -90 degrees, the top, and runs clockwise.
            c.drawArc(box, -90f, sweep, false, ring)
        }

        // ---- glyph: frame, dot and a downward arrow --------------------------
        ink.color = if (active) 0xFF14121A.toInt() else if (bright) accent else 0xFFFFFFFF.toInt()
        ink.alpha = if (dim) 90 else if (state == TdState.OFF || state == TdState.SCANNING || state == TdState.STABILIZING) 170 else 255
        // Glyph size scales with the radius; the frame spans from 0.55 gs above center to gs
        // below.
        val gs = r * 0.52f
        // frame
        box.set(cx - gs, cy - gs * 0.55f, cx + gs, cy + gs * 1.0f)
        c.drawRoundRect(box, 3f * density, 3f * density, ink)
        // dot
        fill.color = ink.color; fill.alpha = ink.alpha
        // Reuses the fill paint in ink's color and alpha; the disc is already drawn, and onDraw
        // resets fill's color each pass.
        c.drawCircle(cx, cy + gs * 0.22f, 2.4f * density, fill)
        // downward arrow
        val ax = cx; val ay = cy - gs * 0.95f
        // The shaft runs from 0.95 gs to 0.2 gs above center, and two 4 dp strokes meet at its tip
        // as the head.
        c.drawLine(ax, ay, cx, cy - gs * 0.2f, ink)
        c.drawLine(ax - 4f * density, cy - gs * 0.2f - 4f * density, cx, cy - gs * 0.2f, ink)
        c.drawLine(ax + 4f * density, cy - gs * 0.2f - 4f * density, cx, cy - gs * 0.2f, ink)
    }
}
