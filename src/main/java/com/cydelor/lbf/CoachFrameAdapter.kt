/*
 * Lays out a camera viewfinder inside a 9:16 rounded window with a painted metal frame around it
 * and a row of controls below. The shape is worked out by geometry() from the view size, the
 * system insets and density. Both onMeasure and onLayout use that one result, and onLayout passes
 * the window rectangle and rail width to Housing. Housing builds its gradients from that geometry
 * and the chosen metal and strip colours. Its animator moves a phase value that shifts the
 * light-channel shaders on each frame. The public setters only update labels, content descriptions
 * and look, then invalidate or request a layout.
 */
package com.cydelor.lbf

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The metal Coach Frame: a rounded 9:16 window for the viewfinder, surrounded by a metal housing with a light strip,
 * a control rail below it, and settings / top-down buttons inside the window's bottom corners.
 *
 * Layering: window (clips the viewfinder to its bounds) -> housing (paints the frame OUTSIDE that aperture, plus the
 * edge shading, strip glow, light channels and bolts) -> widgets (rail, buttons).
 */
class CoachFrameAdapter(ctx: Context) : FrameLayout(ctx) {

    /** Viewfinder mounts rounded inside the frame. */
    val window = FrameLayout(ctx).apply { clipChildren = true }
    /**
     * Added after window, so it draws over the viewfinder everywhere except through the hole it
     * leaves at the aperture.
     */
    private val housing = Housing(ctx)

    /**
     * The first five share the rail equally; gearBtn and topDownBtn are placed by onLayout
     * instead.
     */
    val colorBtn = RailButton(ctx, RailButton.Kind.COLOR, "Frame")
    val stripBtn = RailButton(ctx, RailButton.Kind.STRIP, "Strip")
    val photoBtn = RailButton(ctx, RailButton.Kind.PHOTO, "Photo")
    val recBtn = RailButton(ctx, RailButton.Kind.RECORD, "Record")
    val galleryBtn = RailButton(ctx, RailButton.Kind.GALLERY, "Gallery")
    val gearBtn = RailButton(ctx, RailButton.Kind.GEAR, "").apply { contentDescription = "Settings" }
    val topDownBtn = TopDownButton(ctx)

    /**
     * Measured and placed by hand into the dock rectangle from geometry().
     */
    private val rail = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }
    private val density = resources.displayMetrics.density
    /**
     * Pixel insets read by geometry(); they are zero until setInsets is called.
     */
    private var insetTop = 0
    private var insetBottom = 0

    /**
     * Adding order is drawing order: window first, then housing over it, then the widgets on top.
     */
    init {
        setBackgroundColor(0xFF000000.toInt())
        addView(window)
        addView(housing)
        listOf(colorBtn, stripBtn, photoBtn, recBtn, galleryBtn).forEach {
            rail.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        addView(rail)
        addView(gearBtn)
        addView(topDownBtn)
    }

    /**
     * Only stores the values; the window and dock move on the next measure and layout pass.
     */
    fun setInsets(top: Int, bottom: Int) {
        insetTop = top
        insetBottom = bottom
        requestLayout()
    }

    /**
     * The index is clamped before it is used here, so an index out of range still picks a real
     * palette entry, and the label shows 1 to SIZE.
     */
    fun setLook(metalIdx: Int, strip: StripMode) {
        housing.setLook(metalIdx, strip)
        colorBtn.swatch = FramePalette.METAL[FramePalette.clamp(metalIdx)]
        colorBtn.contentDescription = "Frame colour ${FramePalette.clamp(metalIdx) + 1} of ${FramePalette.SIZE}, " +
                "tap for next, long press to change frame"
        stripBtn.stripColor = FramePalette.stripColor(metalIdx, strip)
        stripBtn.label = when (strip) {
            StripMode.COACH -> "Strip"
            StripMode.TINTED -> "Strip tint"
            StripMode.OFF -> "Strip off"
        }
        stripBtn.contentDescription = "Light strip: " + when (strip) {
            StripMode.COACH -> "on"
            StripMode.TINTED -> "matches frame colour"
            StripMode.OFF -> "off"
        } + ", tap to change, long-press for looks"
        colorBtn.invalidate()
        stripBtn.invalidate()
    }

    /**
     * Formats minutes and seconds with two-digit seconds; for example 75 gives 75 / 60 = 1 and 75
     * % 60 = 15, so "REC 1:15".
     */
    fun setRecording(on: Boolean, elapsedSec: Int) {
        recBtn.recording = on
        recBtn.label = if (on) "REC %d:%02d".format(elapsedSec / 60, elapsedSec % 60) else "Record"
        recBtn.contentDescription = if (on) "Stop recording, $elapsedSec seconds elapsed"
        else "Start recording"
        recBtn.invalidate()
    }

    /**
     * Returns early when nothing changes, so a caller that sends the same state every frame causes
     * no repaint.
     */
    fun setPhotoReady(ready: Boolean) {
        if (photoBtn.ready == ready) return
        photoBtn.ready = ready
        photoBtn.contentDescription = if (ready) "Take photo"
        else "Photo, not ready, camera is still focusing"
        photoBtn.invalidate()
    }

    /** Shows or hides all the chrome around the window. */
    fun setChromeVisible(v: Boolean) {
        // The window is not changed, so the viewfinder stays visible while the chrome is hidden.
        // Hiding housing also reaches its onVisibilityChanged, which pauses the crawl.
        val vis = if (v) VISIBLE else GONE
        housing.visibility = vis
        rail.visibility = vis
        gearBtn.visibility = vis
        topDownBtn.visibility = vis
    }

    /** Starts or pauses the light-strip crawl. */
    fun setAnimating(on: Boolean) {
        housing.setAnimating(on)
    }

    /**
     * Takes the spec sizes whatever their mode and gives every child an EXACTLY spec, so children
     * never choose their own size.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        val h = MeasureSpec.getSize(hSpec)
        setMeasuredDimension(w, h)
        val g = geometry(w, h)
        window.measure(exactSpec(g.win.width()), exactSpec(g.win.height()))
        housing.measure(exactSpec(w.toFloat()), exactSpec(h.toFloat()))
        rail.measure(exactSpec(g.dock.width()), exactSpec(g.dock.height()))
        gearBtn.measure(exactSpec(GEAR_DP * density), exactSpec(GEAR_DP * density))
        topDownBtn.measure(exactSpec(TOPDOWN_DP * density), exactSpec(TOPDOWN_DP * density))
    }

    /**
     * Truncates toward zero, so fractional pixel sizes round down.
     */
    private fun exactSpec(v: Float) = MeasureSpec.makeMeasureSpec(v.toInt(), MeasureSpec.EXACTLY)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val g = geometry(r - l, b - t)
        window.layout(g.win.left.toInt(), g.win.top.toInt(), g.win.right.toInt(), g.win.bottom.toInt())
        housing.layout(0, 0, r - l, b - t)
        // Passed on every layout so Housing rebuilds its shaders for the current window; the
        // corner radius is a fixed 4dp.
        housing.setGeometry(g.win, railPx(), WIN_RADIUS_DP * density)
        rail.layout(g.dock.left.toInt(), g.dock.top.toInt(), g.dock.right.toInt(), g.dock.bottom.toInt())
        val gs = (GEAR_DP * density).toInt()
        // The gear sits inside the window's bottom-right corner, 4dp in from both edges.
        val gx = (g.win.right - gs - 4 * density).toInt()
        val gy = (g.win.bottom - gs - 4 * density).toInt()
        gearBtn.layout(gx, gy, gx + gs, gy + gs)
        val ts = (TOPDOWN_DP * density).toInt()
        // The top-down button sits inside the bottom-left corner with an 8dp margin.
        val tx = (g.win.left + 8 * density).toInt()
        val ty = (g.win.bottom - ts - 8 * density).toInt()
        topDownBtn.layout(tx, ty, tx + ts, ty + ts)
    }

    private fun railPx() = RAIL_DP * density

    private class Geo(val win: RectF, val dock: RectF)

    /**
     * The window fills the width minus one rail on each side, unless the height left after the top
     * inset, two rails, the smallest dock and the bottom inset is the tighter limit. For example,
     * with density 2, 1080x2340 and no insets, the rail is 30px. The width limit is 1020 and the
     * height limit is 2128 × 9/16 = 1197, so the window is 1020 × 1813.3 at (30, 30). The dock is
     * then 168px high and centred in the 466.7px below the window's rail, from 2022.7 to 2190.7.
     */
    private fun geometry(w: Int, h: Int): Geo {
        val r = railPx()
        val winLeft = r
        val winRight = w - r
        val winTop = insetTop + r
        val winWmax = w - 2 * winLeft
        val winHmax = h - winTop - r - DOCK_MIN_DP * density - insetBottom
        /**
         * coerceAtLeast(1f) keeps the window from going to zero or negative size when the view is
         * too small.
         */
        val winW = minOf(winWmax, winHmax * 9f / 16f).coerceAtLeast(1f)
        val winH = winW * 16f / 9f
        val winL = (w - winW) / 2f
        val winT = winTop
        val win = RectF(winL, winT, winL + winW, winT + winH)

        val dockTop = win.bottom + r
        val dockBottom = (h - insetBottom).toFloat()
        /**
         * The dock is held between the minimum and maximum heights. When the space is below the
         * minimum it still takes the minimum, and may run past dockBottom.
         */
        val dockH = minOf(DOCK_MAX_DP * density, dockBottom - dockTop)
            .coerceAtLeast(DOCK_MIN_DP * density)
        /**
         * Any space left over is split equally above and below the dock; it is never negative.
         */
        val gap = ((dockBottom - dockTop - dockH) / 2f).coerceAtLeast(0f)
        val dock = RectF(winLeft, dockBottom - dockH - gap, winRight, dockBottom - gap)
        return Geo(win, dock)
    }

    /** Metal casing outside the aperture, plus edge shading, strip glow, light channels and bolts. */
    private class Housing(ctx: Context) : View(ctx) {
        private val density = resources.displayMetrics.density
        /**
         * Default metal and strip colours, used until setLook is called.
         */
        private var metal = 0xFF4D3D4F.toInt()
        /**
         * Null means no strip: there is no glow, no channels and no animation.
         */
        private var strip: Int? = 0xFFB026FF.toInt()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var metalShader: Shader? = null
        /**
         * A small repeating texture: every third row gets one faint tint, every fourth column
         * another, and the other pixels are transparent. Tiling it over the metal gives a brushed
         * look.
         */
        private val grain = BitmapShader(
            Bitmap.createBitmap(12, 6, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until 12) for (y in 0 until 6) {
                    setPixel(x, y,
                        if (y % 3 == 2) 0x10000000 else if (x % 4 == 3) 0x06FFFFFF else 0)
                }
            },
            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT
        )
        private var win = RectF()
        private var rail = 0f
        private var radius = 0f
        /**
         * Moves from 0 to 1 over one animator cycle and sets how far the channel shaders are
         * shifted.
         */
        private var phase = 0f
        /**
         * The caller's wish alone; updateAnim also checks the strip, attachment, visibility and
         * the system animator setting.
         */
        private var wantAnim = true

        // Started, resumed and paused by updateAnim() according to attachment, visibility and setAnimating().
        private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ENERGY_MS
            interpolator = LinearInterpolator()
            // Runs without end and wraps from 1 back to 0. Because the shader shift at phase 1 is
            // one full repeat period, the wrap does not show.
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                // Only the channel rectangles are invalidated each frame, not the whole view.
                phase = it.animatedFraction
                invalidateChannels()
            }
        }

        fun setLook(metalIdx: Int, mode: StripMode) {
            metal = FramePalette.METAL[FramePalette.clamp(metalIdx)]
            strip = FramePalette.stripColor(metalIdx, mode)
            rebuild()
            updateAnim()
            invalidate()
        }

        fun setAnimating(on: Boolean) {
            wantAnim = on
            updateAnim()
        }

        /**
         * Any single failed condition pauses the animator instead of cancelling it, so the crawl
         * continues from the same phase when it resumes.
         */
        private fun updateAnim() {
            val run = wantAnim && strip != null && isAttachedToWindow && visibility == VISIBLE &&
                ValueAnimator.areAnimatorsEnabled()
            if (run) {
                // start() is used only the first time, or after onDetachedFromWindow has cancelled
                // it; otherwise a paused animator is resumed.
                if (!anim.isStarted) anim.start() else if (anim.isPaused) anim.resume()
            } else if (anim.isRunning) {
                anim.pause()
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            updateAnim()
        }

        override fun onDetachedFromWindow() {
            // Cancelling resets the started state, so the next updateAnim after attach calls
            // start() again.
            anim.cancel()
            super.onDetachedFromWindow()
        }

        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            updateAnim()
        }

        fun setGeometry(w: RectF, r: Float, rad: Float) {
            // Copies the rectangle so later changes to the caller's Geo do not move the housing.
            win = RectF(w)
            rail = r
            radius = rad
            rebuild()
            invalidate()
        }

        // Brushed metal: a subtle diagonal gradient through the metal's shades.
        private fun rebuild() {
            // Before the first size is known there is nothing to size the gradient to;
            // onSizeChanged calls this again once the view has a width.
            if (width == 0) return
            val sh = FramePalette.shades(metal)
            // 160deg from "up", clockwise (CSS-degree convention): top-left to bottom-right.
            val rad = Math.toRadians(160.0)
            // Direction vector for 160 degrees: about (0.342, 0.940), mostly downward and a little
            // to the right.
            val dx = sin(rad).toFloat()
            val dy = -cos(rad).toFloat()
            // The width and height projected onto that direction, so the gradient ends meet the
            // far corners. For example, 1080x2340 gives 369.4 + 2199.6 ≈ 2569px.
            val len = abs(width * dx) + abs(height * dy)
            val cx = width / 2f
            val cy = height / 2f
            metalShader = LinearGradient(
                cx - dx * len / 2f, cy - dy * len / 2f,
                cx + dx * len / 2f, cy + dy * len / 2f,
                intArrayOf(sh[0], metal, sh[1], sh[2], sh[3]),
                floatArrayOf(0f, 0.26f, 0.52f, 0.78f, 1f), Shader.TileMode.CLAMP
            )

            // Four light channels around the aperture, centred on the middle of the rail.
            val chRect = RectF(win).apply { inset(-rail / 2f, -rail / 2f) }
            // Half-thickness: each channel is 4dp across its centre line.
            val th = 2 * density
            val per = STRIP_PX * density
            // Falls back to the default strip colour when the strip is null, so the shaders are
            // always built.
            val seq = FramePalette.stripSeq(strip ?: 0xFFB026FF.toInt())
            // Paired stops make hard-edged bands. Each of the first four entries of seq fills one
            // quarter of the STRIP_PX period, with no blending between them.
            val pos = floatArrayOf(0f, 0.25f, 0.25f, 0.5f, 0.5f, 0.75f, 0.75f, 1f)
            val cols = IntArray(8) { seq[it / 2] }  // each strip colour held across two stops
            channels[0].r.set(chRect.left, chRect.top - th, chRect.right, chRect.top + th) // top, moves right
            channels[1].r.set(chRect.right - th, chRect.top, chRect.right + th, chRect.bottom) // right, moves down
            channels[2].r.set(chRect.left, chRect.bottom - th, chRect.right, chRect.bottom + th) // bottom, moves left
            channels[3].r.set(chRect.left - th, chRect.top, chRect.left + th, chRect.bottom) // left, moves up
            // The top and bottom channels (even indices) use a horizontal gradient; the sides use
            // a vertical one.
            for (i in 0 until 4) {
                channels[i].shader = if (i % 2 == 0)
                    LinearGradient(0f, 0f, per, 0f, cols, pos, Shader.TileMode.REPEAT)
                else LinearGradient(0f, 0f, 0f, per, cols, pos, Shader.TileMode.REPEAT)
            }
        }

        private class Channel {
            val r = RectF()
            var shader: LinearGradient? = null
            val m = Matrix()
        }

        /**
         * Indexed in clockwise order from the top. onDraw relies on this: i < 2 moves forward, the
         * others move backward.
         */
        private val channels = Array(4) { Channel() }

        /**
         * Also rebuilds on every size change, because the metal gradient spans the view's width
         * and height.
         */
        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = rebuild()

        private fun invalidateChannels() {
            // With no strip the channels are not drawn, so there is nothing to refresh.
            if (strip == null) return
            val out = Rect()
            for (c in channels) {
                c.r.roundOut(out)
                // Rounded outward and padded by 4px, so anti-aliased edges and the rounded corners
                // are also redrawn.
                out.inset(-4, -4)
                invalidate(out)
            }
        }

        override fun onDraw(canvas: Canvas) {
            // Draws nothing until setGeometry has given a window.
            if (win.isEmpty) return
            val w = width.toFloat()
            val h = height.toFloat()

            // Mask everything to "metal OUTSIDE the rounded window".
            val ring = Path().apply {
                // With EVEN_ODD, the inner rounded rectangle cancels the outer rectangle. The path
                // covers only the frame and leaves the aperture open over the viewfinder.
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, w, h, Path.Direction.CW)
                addRoundRect(win, radius, radius, Path.Direction.CW)
            }
            // The same Paint is shared by every helper, so each step sets its shader, style and
            // colour again and clears the shader afterwards.
            paint.reset()
            paint.isAntiAlias = true
            paint.shader = metalShader
            canvas.drawPath(ring, paint)
            // The grain is drawn as a second pass on the same ring, over the metal gradient.
            paint.shader = grain
            canvas.drawPath(ring, paint)
            paint.shader = null
            // Dark ring hugging the aperture, a brighter ring just outside it, and a highlight line along the top.
            paint.style = Paint.Style.STROKE
            paint.color = 0xFF0E0A12.toInt()
            paint.strokeWidth = 1.2f * density
            val outer = RectF(win).apply { inset(-0.6f * density, -0.6f * density) }
            canvas.drawRoundRect(outer, radius, radius, paint)
            paint.color = 0x55BBA4B3
            paint.strokeWidth = 1.5f * density
            val bright = RectF(win).apply { inset(-1.9f * density, -1.9f * density) }
            canvas.drawRoundRect(bright, radius, radius, paint)
            paint.color = 0x99E6D2DA.toInt()
            paint.strokeWidth = 1.0f * density
            canvas.drawLine(0f, 0.5f * density, w, 0.5f * density, paint)
            paint.style = Paint.Style.FILL
            // Opaque again: the shader-only steps below take the paint's alpha, not the line's 0x99.
            paint.alpha = 255

            // Inner recess shadows along the aperture edges.
            canvas.save()
            val clip = Path().apply { addRoundRect(win, radius, radius, Path.Direction.CW) }
            canvas.clipPath(clip)
            // Inside the aperture clip: each band fades from its colour at the aperture edge to
            // clear inward. The top is the deepest at 10dp, the sides 8dp and 6dp, the bottom 6dp.
            edge(canvas, win.left, win.top, win.right, win.top + 10 * density, true, 0xBB000000.toInt(), true)
            edge(canvas, win.left, win.bottom - 6 * density, win.right, win.bottom, false,
                0x77000000, true)
            edge(canvas, win.left, win.top, win.left + 8 * density, win.bottom, true, 0x77000000, false)
            edge(canvas, win.right - 6 * density, win.top, win.right, win.bottom, false,
                0x66000000, false)
            // The glow is drawn only when a strip colour is set, and still inside the aperture
            // clip.
            strip?.let { aura(canvas, it) }
            // Faint glass sheen on the aperture only.
            paint.shader = LinearGradient(
                win.left, win.top, win.left + win.width() * 0.55f,
                win.top + win.height() * 0.3f,
                0x1FFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP
            )
            canvas.drawRect(win, paint)
            paint.shader = null
            canvas.restore()

            // Continuous live-strip crawl around the aperture perimeter (opaque busbar under the pulses).
            if (strip != null) {
                val per = STRIP_PX * density
                for (i in channels.indices) {
                    val c = channels[i]
                    // An opaque dark base is drawn under each channel, so the partly transparent
                    // colour bands never show the metal through them.
                    paint.color = 0xFF0D0A12.toInt()
                    canvas.drawRoundRect(c.r, 2 * density, 2 * density, paint)
                    // Top and right shift positively and bottom and left negatively. All four move
                    // clockwise around the window.
                    val dir = if (i < 2) 1f else -1f
                    val off = phase * dir * per
                    // The shift goes along the channel's own axis: x for the horizontal channels,
                    // y for the vertical ones.
                    c.m.setTranslate(if (i % 2 == 0) off else 0f, if (i % 2 == 1) off else 0f)
                    // The shader is always set here: rebuild fills every channel whenever the view
                    // has a width, and win is only non-empty after setGeometry has run rebuild.
                    c.shader!!.setLocalMatrix(c.m)
                    paint.shader = c.shader
                    // 219 of 255 gives the colour bands partial opacity over the dark base.
                    paint.alpha = 219
                    canvas.drawRoundRect(c.r, 2 * density, 2 * density, paint)
                    paint.shader = null
                    paint.alpha = 255
                }
            }

            bolts(canvas)
        }

        private fun edge(c: Canvas, l: Float, t: Float, r: Float, b: Float, startDark: Boolean,
                         argb: Int, vertical: Boolean) {
            // The same RGB with zero alpha, so the band fades without changing hue.
            val clear = argb and 0x00FFFFFF
            paint.shader = LinearGradient(
                if (vertical) 0f else l, if (vertical) t else 0f,
                if (vertical) 0f else r, if (vertical) b else 0f,
                if (startDark) argb else clear, if (startDark) clear else argb, Shader.TileMode.CLAMP
            )
            c.drawRect(l, t, r, b, paint)
            paint.shader = null
        }

        /** Glow in the strip colour fading inward from each aperture edge. */
        private fun aura(c: Canvas, col: Int) {
            // The glow reaches 48dp in from each edge; the bright lip covers only its first 2dp.
            val ft = 48 * density
            val ln = 2 * density
            val stops = intArrayOf(auraColor(col, 0.30f), auraColor(col, 0.105f), auraColor(col, 0.024f),
                auraColor(col, 0f))
            // Alpha falls steeply toward the edge: 0.30, 0.105, 0.024, then 0. With auraColor this
            // gives alphas of 72, 25, 5 and 0.
            val pos = floatArrayOf(0f, 0.30f, 0.65f, 1f)
            // top, bottom
            band(stops, pos, c, ln, ft, col, 0f, win.top, 0f, win.top + ft,
                win.left, win.top, win.right, win.top + ft)
            band(stops, pos, c, ln, ft, col, 0f, win.bottom, 0f, win.bottom - ft,
                win.left, win.bottom - ft, win.right, win.bottom)
            // left, right
            band(stops, pos, c, ln, ft, col, win.left, 0f, win.left + ft, 0f,
                win.left, win.top, win.left + ft, win.bottom)
            band(stops, pos, c, ln, ft, col, win.right, 0f, win.right - ft, 0f,
                win.right - ft, win.top, win.right, win.bottom)
        }

        /**
         * Keeps the colour's RGB and sets its alpha to 242.25 × a, truncated; a = 1 gives 242.
         */
        private fun auraColor(col: Int, a: Float) = (col and 0x00FFFFFF) or ((242.25f * a).toInt() shl 24)

        private fun band(stops: IntArray, pos: FloatArray, c: Canvas,
                         ln: Float, ft: Float, col: Int,
                         gx0: Float, gy0: Float, gx1: Float, gy1: Float,
                         cl: Float, ct: Float, cr: Float, cb: Float) {
            // The gradient starts on the edge line and ends ft inward. Each band's rectangle runs
            // the full length of its edge.
            paint.shader = LinearGradient(gx0, gy0, gx1, gy1, stops, pos, Shader.TileMode.CLAMP)
            c.drawRect(cl, ct, cr, cb, paint)  // the bleed itself
            // Bright lip at the edge, fading to transparent over ln.
            paint.shader = LinearGradient(gx0, gy0, gx1, gy1,
                intArrayOf(auraColor(col, 1f), auraColor(col, 0f)),
                floatArrayOf(0f, (ln / ft)), Shader.TileMode.CLAMP)
            // The lip reaches full alpha only at the edge and fades to clear by ln/ft (2/48 ≈
            // 0.042) of the band.
            c.drawRect(cl, ct, cr, cb, paint)
            paint.shader = null
        }

        /** Rivet bolts around the aperture: dark drop shadow + domed rim + hex head. */
        private fun bolts(c: Canvas) {
            // 10dp bolt diameter. The drop shadow is the same disc shifted 1dp down.
            val s = 10 * density
            for ((fx, fy) in BOLTS) {
                // Maps the fractions onto the rectangle along the middle of the rail: 0 gives the
                // left or top rail centre, and 1 gives the right or bottom one.
                val cx = win.left + (win.width() + rail) * fx - rail / 2f
                val cy = win.top + (win.height() + rail) * fy - rail / 2f
                // Dark drop edge + raised rim ring.
                paint.shader = null
                paint.color = 0x99000000.toInt()
                c.drawCircle(cx, cy + 1 * density, s / 2f, paint)
                // The rim and hex gradients are drawn opaque, not at the shadow's alpha.
                paint.alpha = 255
                paint.shader = RadialGradient(cx, cy - 0.1f * s, s / 2f,
                    intArrayOf(0xFF3A2D3E.toInt(), 0xFF150F19.toInt()), floatArrayOf(0f, 0.7f), Shader.TileMode.CLAMP)
                c.drawCircle(cx, cy, s / 2f, paint)
                // Hex head, ~(s-2) across, lit from the upper left.
                val hs = s - 2 * density
                val ox = cx - hs / 2f
                val oy = cy - hs / 2f
                val hex = Path().apply {
                    moveTo(ox + hs * 0.25f, oy + hs * 0.06f)
                    lineTo(ox + hs * 0.75f, oy + hs * 0.06f)
                    lineTo(ox + hs, oy + hs * 0.5f)
                    lineTo(ox + hs * 0.75f, oy + hs * 0.94f)
                    lineTo(ox + hs * 0.25f, oy + hs * 0.94f)
                    lineTo(ox, oy + hs * 0.5f)
                    close()
                }
                paint.shader = RadialGradient(ox + hs * 0.34f, oy + hs * 0.28f, hs * 0.85f,
                    intArrayOf(0xFFF4E8DD.toInt(), 0xFFBCA6B2.toInt(), 0xFF6D5A6B.toInt(), 0xFF3A2D3E.toInt()),
                    floatArrayOf(0f, 0.32f, 0.68f, 1f), Shader.TileMode.CLAMP)
                c.drawPath(hex, paint)
                paint.shader = null
            }
        }
    }

    companion object {
        const val STRIP_PX = 360f              // length of one crawl period, in dp
        const val ENERGY_MS = 9000L
        const val WIN_RADIUS_DP = 4f           // window corner radius
        const val RAIL_DP = 15f
        const val DOCK_MAX_DP = 84f
        const val DOCK_MIN_DP = 76f
        const val GEAR_DP = 48f
        const val TOPDOWN_DP = 56f
        const val STRIP_ALPHA = 0.86f

        // Bolt positions as fractions of the rail-centred rectangle around the window.
        private val BOLTS = listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f,
            0f to 0.33f, 0f to 0.67f, 1f to 0.33f, 1f to 0.67f)
    }
}
