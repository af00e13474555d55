/*
 * Draws a 48 dp touch target as a rounded translucent panel with a glyph for its kind and an
 * optional label below. onDraw lays out the panel, picks a glyph centre, then branches on kind.
 * swatch, stripColor, recording and ready change what the branches draw, but setting them doesn't
 * redraw the view by itself. A pressed-state change invalidates the view, and RECORD keeps asking
 * for frames while recording.
 */
package com.cydelor.lbf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/**
 * One vertical rail button drawn as a glass cell: an accent "colour chip" that
 * fills with the current stroke swatch, a strip of pen-colour bars, and glyph
 * buttons (photo, record, gallery, & settings).
 */
class RailButton(ctx: Context, val kind: Kind, var label: String) : View(ctx) {

    enum class Kind { COLOR, STRIP, PHOTO, RECORD, GALLERY, GEAR }

    /** Colour-chip swatch shown for [Kind.COLOR]. */
    var swatch: Int = 0xFF4D3D4F.toInt()
    /** For [Kind.STRIP]: the ink colour, or null = Match Color. */
    var stripColor: Int? = 0xFFB026FF.toInt()
    /** For [Kind.RECORD]: when true, swaps the dot glyph for a pulsing stop square. */
    var recording: Boolean = false
    /** For [Kind.PHOTO]: false dims the shutter glyph and its label. */
    var ready: Boolean = true

    private val density = resources.displayMetrics.density
    /**
     * One Paint is shared by every draw call and kept between frames. Each branch therefore sets
     * its own colour, alpha, style and stroke width, and puts the style back to FILL after
     * stroking.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = 0xFFF4E8DD.toInt()

    init {
        isClickable = true
        isFocusable = true
        // These minimums match the 48 dp size that onMeasure asks for.
        minimumWidth = (48 * density).toInt()
        minimumHeight = (48 * density).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val s = (48 * density).toInt()
        // resolveSize keeps 48 dp unless the parent's spec is exact or offers less room.
        setMeasuredDimension(resolveSize(s, widthMeasureSpec), resolveSize(s, heightMeasureSpec))
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val isGear = kind == Kind.GEAR
        val inset = (if (isGear) 0f else 4 * density)
        // A soft glass pill centred in the button area; pressed state brightens it.
        val cx0 = w * 0.5f - min(w * 0.46f, 30 * density)
        val cx1 = w * 0.5f + min(w * 0.46f, 30 * density)
        val rect = RectF(cx0, inset, cx1, h - inset)
        if (isGear) {
            rect.set(w * 0.10f, h * 0.10f, w * 0.90f, h * 0.90f)
        }
        // A PHOTO button that isn't ready draws its glyph and label faded.
        val dimA = if (kind == Kind.PHOTO && !ready) 0.45f else 1f
        paint.style = Paint.Style.FILL
        paint.color = if (isPressed) 0xCC2A1F30.toInt() else 0x990E0A12.toInt()
        c.drawRoundRect(rect, 10 * density, 10 * density, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f * density
        paint.color = 0x55BBA4B3
        c.drawRoundRect(rect, 10 * density, 10 * density, paint)
        paint.style = Paint.Style.FILL

        val cx = rect.centerX()
        // With a label, the glyph centre moves up to 38% of the panel height. This leaves room for
        // the text baseline drawn 7 dp above the bottom.
        val cy = if (isGear || label.isEmpty()) rect.centerY() else rect.top + rect.height() * 0.38f
        val r = 12f * density
        paint.alpha = 255
        when (kind) {
            Kind.COLOR -> {
                paint.color = swatch
                c.drawCircle(cx, cy, r, paint)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * density; paint.color = ink
                c.drawCircle(cx, cy, r, paint); paint.style = Paint.Style.FILL
            }
            Kind.STRIP -> {
                // Three bars of the current pen colour at rising alpha so the strip
                // reads as the colour picker.
                val col = stripColor // null = Match Color
                for (i in -1..1) {
                    paint.color = col ?: 0xFF6D5A6B.toInt()
                    // Bars sit at cy-7, cy and cy+7 dp, each 4 dp tall and 24 dp wide. Alpha is
                    // set after the colour because assigning a colour also sets alpha. With a
                    // colour, alpha rises 140, 197, 254 from top to bottom; Match Color draws all
                    // three bars at 120 in the fallback colour.
                    paint.alpha = if (col == null) 120 else (140 + (i + 1) * 57)
                    c.drawRoundRect(cx - r, cy + i * 7 * density - 2 * density,
                        cx + r, cy + i * 7 * density + 2 * density, 2 * density, 2 * density, paint)
                }
                paint.alpha = 255
                // Match Color mark: a thin diagonal slash in ink reads "no fixed colour".
                if (col == null) {
                    paint.color = ink
                    paint.strokeWidth = 2f * density
                    c.drawLine(cx - r, cy + r, cx + r, cy - r, paint)
                }
            }
            Kind.PHOTO -> {
                paint.color = ink
                paint.alpha = (255 * dimA).toInt()
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * density
                c.drawCircle(cx, cy, r, paint)
                // The inner disc, of radius 6 dp, keeps the dimmed alpha, since only the style
                // changes after the ring is drawn.
                paint.style = Paint.Style.FILL; c.drawCircle(cx, cy, r - 6f * density, paint)
            }
            Kind.RECORD -> {
                paint.color = 0xFFE53935.toInt()
                if (recording) {
                    // Recording: a pulsing red dot beside a stop square.
                    val pulse = 0.55f + 0.45f * ((0.5 + 0.5 * kotlin.math.sin(SystemClock.uptimeMillis() / 220.0)).toFloat())
                    paint.alpha = (255 * pulse).toInt()
                    c.drawCircle(cx - r - 2 * density, cy - r + 2 * density, 4 * density, paint) // tiny REC dot
                    paint.alpha = 255
                    c.drawRoundRect(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f,
                        3 * density, 3 * density, paint)
                    // Asking for the next animation frame keeps the pulse running only while
                    // recording. Once recording is false, no more frames are queued from here.
                    postInvalidateOnAnimation()
                } else {
                    c.drawCircle(cx, cy, r, paint)
                }
            }
            Kind.GALLERY -> {
                paint.color = ink
                val s = r * 0.85f
                val g = 3f * density
                for (ix in 0..1) for (iy in 0..1) {
                    // Four squares of side 0.85r, about 10 dp, form a 2x2 grid with a 3 dp gap
                    // centred on the glyph point.
                    val l = if (ix == 0) cx - g / 2 - s else g / 2 + cx
                    val t = if (iy == 0) cy - g / 2 - s else g / 2 + cy
                    c.drawRoundRect(l, t, l + s, t + s, 2 * density, 2 * density, paint)
                }
            }
            Kind.GEAR -> {
                paint.color = ink
                // Eight teeth (rotated rounded bars) + hub ring.
                val teeth = 8
                for (i in 0 until teeth) {
                    val ang = Math.toRadians((360.0 / teeth) * i)
                    val tx = cx + kotlin.math.cos(ang).toFloat() * r * 1.05f
                    val ty = cy + kotlin.math.sin(ang).toFloat() * r * 1.05f
                    // Each 5x7 dp tooth sits at a 45 degree step on a radius of 1.05r and is
                    // rotated about its own centre. save and restore keep that rotation from
                    // affecting later draws.
                    c.save(); c.rotate((360f / teeth) * i, tx, ty)
                    c.drawRoundRect(tx - 2.5f * density, ty - 3.5f * density,
                        tx + 2.5f * density, ty + 3.5f * density, density, density, paint)
                    c.restore()
                }
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 4f * density
                c.drawCircle(cx, cy, r * 0.62f, paint); paint.style = Paint.Style.FILL
            }
        }

        if (label.isNotEmpty() && !isGear) {
            // The label is drawn centred at the panel's bottom. It is tinted while recording and
            // faded with the PHOTO glyph when not ready.
            paint.color = if (kind == Kind.RECORD && recording) 0xFFFF8A80.toInt() else ink
            paint.alpha = (255 * dimA).toInt()
            paint.textSize = 10.5f * density
            paint.textAlign = Paint.Align.CENTER
            c.drawText(label, cx, rect.bottom - 7f * density, paint)
            paint.alpha = 255
        }
    }

    /**
     * Invalidating here redraws the panel with its pressed fill on every press and release.
     */
    override fun setPressed(pressed: Boolean) { super.setPressed(pressed); invalidate() }
}
