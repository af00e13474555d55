/*
 * Renders a 720x1280 box-interior scene bitmap off the main thread and hands the result back on
 * the main thread. prepare queues render on a single background worker, wraps the bitmap as Ready
 * or any throwable as Failed, then posts it to the main looper. A shared cancel flag is checked
 * after rendering and again just before delivery; if either check sees it set, the bitmap is
 * recycled instead of delivered. render paints in a fixed order: backdrop, shadow, four wall
 * faces, texture, noise, shading, floor marking and rim, then clears the hole to transparency.
 */
package com.cydelor.lbf

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

class ProceduralSceneSource : SceneSource {

    /**
     * A single worker runs renders one at a time in submission order. The daemon flag keeps the
     * worker thread from holding the process open.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "scene-gen").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    override fun prepare(req: SceneRequest, local: Boolean, done: (SceneResult) -> Unit): Cancelable {
        // This flag is shared by the returned Cancelable and the queued task. Setting it never
        // interrupts a render that is already running; it only drops the result.
        val cancelled = AtomicBoolean(false)
        io.execute {
            val res = try {
                val bmp = render(req.style, req.finalScale)
                SceneResult.Ready(SceneAsset(req.revision, bmp, req.style, req.finalScale, true))
            } catch (e: Throwable) {
                SceneResult.Failed("Scene render failed: ${e.javaClass.simpleName}")
            }
            // A cancel that lands during the render is seen here, so the bitmap is freed on the
            // worker and nothing is posted.
            if (cancelled.get()) {
                (res as? SceneResult.Ready)?.asset?.bitmap?.recycle()
            } else {
                // The flag is checked again on the main thread because a cancel can arrive after
                // the post but before it runs. As a result, done is only ever invoked on the main
                // thread.
                main.post { if (!cancelled.get()) done(res) else (res as? SceneResult.Ready)?.asset?.bitmap?.recycle() }
            }
        }
        return Cancelable { cancelled.set(true) }
    }

    /**
     * Per-style colours: the two side walls, floor, ceiling, rim fill and rim hatch, backdrop
     * gradient ends, and the flag that picks cardboard texturing.
     */
    private class Pal(
        val wallL: Int, val wallR: Int, val floor: Int, val top: Int,
        val edge: Int, val edgeShade: Int, val bgTop: Int, val bgBottom: Int,
        val cardboard: Boolean,
    )

    companion object {
        /**
         * The output size is fixed whatever the scale, and most measurements are fractions of it.
         * For example, mx = 720*0.035 = 25.2 px and my = 1280*0.022 = 28.16 px.
         */
        const val W = 720
        const val H = 1280

        private val CARD = Pal(0xFFB88B58.toInt(), 0xFF9D7447.toInt(), 0xFFC49A66.toInt(),
            0xFF8F6A40.toInt(), 0xFFE2C08C.toInt(), 0xFFB48A56.toInt(),
            0xFF5A4A3C.toInt(), 0xFF2F2620.toInt(), true)
        private val DOLL = Pal(0xFFE8C4D0.toInt(), 0xFFD7B0BF.toInt(), 0xFFA0693A.toInt(),
            0xFFF2EBE0.toInt(), 0xFFF6F1E8.toInt(), 0xFFCFC6B6.toInt(),
            0xFF9DB4C6.toInt(), 0xFF5F8A4B.toInt(), false)

        fun render(style: SceneStyle, finalScale: Float): Bitmap {
            val pal = if (style == SceneStyle.CARDBOARD) CARD else DOLL
            val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // The seed depends only on the style, so each style always gets the same speckle. For
            // example, ordinal 1 gives 7932.
            val rnd = Random(style.ordinal * 7919 + 13)

            val hole = SceneGeometry.hole(W, H, finalScale)
            val my = H * 0.022f; val mx = W * 0.035f
            val outer = RectF(mx, my, W - mx, H - my)

            // Ambient: subtle vertical gradient + speckle.
            p.shader = LinearGradient(0f, 0f, 0f, H.toFloat(), pal.bgTop, pal.bgBottom, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p); p.shader = null
            speckle(c, p, rnd, RectF(0f, 0f, W.toFloat(), H.toFloat()), 900, 0x14FFFFFF, 0x18000000)

            // Outer box drop shadow.
            p.color = 0x99000000.toInt(); p.maskFilter = BlurMaskFilter(W * 0.02f, BlurMaskFilter.Blur.NORMAL)
            // The shadow is shifted 7.68 px down and grown by 720*0.004 = 2.88 px on every side.
            val shadow = RectF(outer); shadow.offset(0f, H * 0.006f); shadow.inset(-W * 0.004f, -W * 0.004f)
            c.drawRect(shadow, p); p.maskFilter = null

            // Room quads.
            val left = poly(outer.left, outer.top, hole.left, hole.top, hole.left, hole.bottom, outer.left, outer.bottom)
            val right = poly(outer.right, outer.top, hole.right, hole.top, hole.right, hole.bottom, outer.right, outer.bottom)
            val floor = poly(outer.left, outer.bottom, hole.left, hole.bottom, hole.right, hole.bottom, outer.right, outer.bottom)
            val ceil = poly(outer.left, outer.top, hole.left, hole.top, hole.right, hole.top, outer.right, outer.top)
            val back = RectF(hole)
            p.color = pal.wallL; c.drawPath(left, p)
            p.color = pal.wallR; c.drawPath(right, p)
            p.color = pal.floor; c.drawPath(floor, p)
            p.color = pal.top; c.drawPath(ceil, p)
            // The back rectangle is the per-channel average of the two wall colours.
            p.color = mixc(pal.wallL, pal.wallR); c.drawRect(back, p)

            // Face structure.
            p.style = Paint.Style.STROKE
            if (pal.cardboard) {
                // Chipboard fiber lines + score creases.
                p.strokeWidth = 2f; p.color = 0x22000000
                // Forty-one lines, with t running from 0 to 1 inclusive, fan from the outer edge
                // to the hole edge.
                clipped(c, left) { for (i in 0..40) { val t = i / 40f; c.drawLine(outer.left, lerp(outer.top, outer.bottom, t), hole.left, lerp(hole.top, hole.bottom, t), p) } }
                clipped(c, right) { for (i in 0..40) { val t = i / 40f; c.drawLine(outer.right, lerp(outer.top, outer.bottom, t), hole.right, lerp(hole.top, hole.bottom, t), p) } }
                clipped(c, ceil) { p.color = 0x30000000; p.strokeWidth = 3f; c.drawLine((outer.left + outer.right) / 2, outer.top, (hole.left + hole.right) / 2, hole.top, p) }
                clipped(c, floor) {
                    p.style = Paint.Style.FILL; p.color = 0x99D9C58E.toInt()
                    c.drawPath(poly(lerp(outer.left, outer.right, 0.44f), outer.bottom, lerp(hole.left, hole.right, 0.44f), hole.bottom, lerp(hole.left, hole.right, 0.56f), hole.bottom, lerp(outer.left, outer.right, 0.56f), outer.bottom), p)
                    p.style = Paint.Style.STROKE
                }
            } else {
                // Carpet tuft lines + woodgrain planks + rug.
                p.strokeWidth = W * 0.012f; p.color = 0x30B04A6E
                // Spacing starts at 36 px and shrinks by 0.86 each step (36, 30.96, 26.6…), so
                // lines crowd toward the hole. If the hole does not lie inside outer, nothing is
                // drawn.
                clipped(c, left) { var x = outer.left; var s = W * 0.05f; while (x < hole.left) { c.drawLine(x, outer.top, x, outer.bottom, p); x += s; s *= 0.86f } }
                clipped(c, right) { var x = outer.right; var s = W * 0.05f; while (x > hole.right) { c.drawLine(x, outer.top, x, outer.bottom, p); x -= s; s *= 0.86f } }
                p.strokeWidth = 3f; p.color = 0x66302010
                clipped(c, floor) { for (i in 0..16) { val t = i / 16f; c.drawLine(lerp(outer.left, outer.right, t), outer.bottom, lerp(hole.left, hole.right, t), hole.bottom, p) } }
                p.strokeWidth = W * 0.01f; p.color = 0x55806040
                clipped(c, ceil) { for (i in 1..3) { val t = i / 4f; c.drawLine(lerp(outer.left, outer.right, t), outer.top, lerp(hole.left, hole.right, t), hole.top, p) } }
            }

            // Per-face noise (fiber/pile), clipped.
            p.style = Paint.Style.FILL
            // Speckles are scattered over the whole canvas and the clip keeps only this face's
            // share. Because rnd keeps advancing, each face gets a different but repeatable
            // pattern.
            for (path in listOf(left, right, floor, ceil)) clipped(c, path) {
                speckle(c, p, rnd, RectF(0f, 0f, W.toFloat(), H.toFloat()), 700, 0x18FFFFFF, 0x22000000)
            }

            // Plane shading toward the hole.
            shade(c, p, left, outer.left, hole.left, true)
            shade(c, p, right, outer.right, hole.right, true)
            shade(c, p, ceil, outer.top, hole.top, false)
            shade(c, p, floor, outer.bottom, hole.bottom, false)

            // Floor markings: cardboard label / rug.
            c.save(); c.clipPath(floor)
            if (pal.cardboard) {
                p.color = 0x55702A18; p.textSize = W * 0.055f; p.textAlign = Paint.Align.CENTER; p.isFakeBoldText = true
                // Adding 0.3*textSize to the baseline roughly centres the caps between the hole
                // bottom and the outer bottom.
                c.drawText("THIS SIDE UP", (W / 2f), (hole.bottom + outer.bottom) / 2f + p.textSize * 0.3f, p)
                p.isFakeBoldText = false
            } else {
                p.color = 0x66B04A6E
                c.drawRoundRect(RectF(W * 0.22f, hole.bottom + H * 0.025f, W * 0.78f, outer.bottom - H * 0.035f), W * 0.025f, W * 0.025f, p)
            }
            c.restore()

            // Face rim (cardboard cut edge / carpet hem) ring.
            val th = W * (if (pal.cardboard) 0.022f else 0.03f)
            // With EVEN_ODD, the inner rectangle cancels the outer one, leaving a frame of width
            // th.
            val ring = Path(); ring.fillType = Path.FillType.EVEN_ODD
            ring.addRect(outer, Path.Direction.CW)
            val inner = RectF(outer); inner.inset(th, th); ring.addRect(inner, Path.Direction.CW)
            p.color = pal.edge; c.drawPath(ring, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.color = pal.edgeShade
            clipped(c, ring) {
                if (pal.cardboard) {
                    // Diagonal hatches of length th are drawn every 0.8*th along the top/bottom
                    // and left/right bands; the ring clip trims their overshoot.
                    var x = outer.left; while (x < outer.right) { c.drawLine(x, outer.top, x + th, outer.top + th, p); c.drawLine(x, outer.bottom - th, x + th, outer.bottom, p); x += th * 0.8f }
                    var y = outer.top; while (y < outer.bottom) { c.drawLine(outer.left, y, outer.left + th, y + th, p); c.drawLine(outer.right - th, y, outer.right, y + th, p); y += th * 0.8f }
                } else { p.strokeWidth = 3f; val hem = RectF(outer); hem.inset(th / 2, th / 2); c.drawRect(hem, p) }
            }
            p.style = Paint.Style.STROKE; p.strokeWidth = 3f; p.color = 0x66000000; c.drawRect(outer, p)
            p.style = Paint.Style.FILL

            // Punch the hole with CLEAR so whatever is behind the bitmap shows through.
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR); c.drawRect(hole, p); p.xfermode = null
            // Inner geometry edge: straight bevel-like inner stroke just inside the hole.
            val be = 8.64f
            // A 17.28 px stroke is centred on the hole edge and blurred with a radius of 6.048 px,
            // giving a soft dark bevel on both sides of the edge.
            p.style = Paint.Style.STROKE; p.strokeWidth = be * 2f
            p.maskFilter = BlurMaskFilter(be * 0.7f, BlurMaskFilter.Blur.NORMAL)
            p.color = 0x88000000.toInt()
            // Clip to the hole grown by the stroke width so the blur stays near the edge.
            c.save(); val clipR = RectF(hole); clipR.inset(-be * 2f, -be * 2f); c.clipRect(clipR); c.drawRect(hole, p); c.restore()
            p.maskFilter = null
            // Re-carve the interior (the stroke blur bled in) so the very edge stays clean backdrop.
            p.style = Paint.Style.FILL; p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            // Clearing an area inset by 19.008 px leaves the darkening only in a thin band just
            // inside the hole edge.
            val inset = RectF(hole); inset.inset(be * 2.2f, be * 2.2f); c.drawRect(inset, p)
            p.xfermode = null
            return bmp
        }

        /**
         * Takes x,y pairs and closes the path back to the first point; an odd count of values
         * makes the last lineTo read past the array.
         */
        private fun poly(vararg pts: Float): Path { val path = Path(); path.moveTo(pts[0], pts[1]); var i = 2; while (i < pts.size) { path.lineTo(pts[i], pts[i + 1]); i += 2 }; path.close(); return path }

        /**
         * save/restore stops each clip from leaking into later drawing. Being inline, the body can
         * change the shared paint directly.
         */
        private inline fun clipped(c: Canvas, path: Path, body: () -> Unit) { c.save(); c.clipPath(path); body(); c.restore() }

        private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

        /**
         * The result is always fully opaque. Each channel is averaged with integer division, which
         * truncates: for example, 0xB8 and 0x9D give 0xAA.
         */
        private fun mixc(a: Int, b: Int): Int = Color.rgb((Color.red(a) + Color.red(b)) / 2, (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2)

        /**
         * Each square uses four random draws (colour, x, y, size), so changing n shifts every
         * later draw from the shared rnd. Sizes range from 1 to 3.5 px.
         */
        private fun speckle(c: Canvas, p: Paint, rnd: Random, r: RectF, n: Int, light: Int, dark: Int) {
            var i = 0
            while (i < n) {
                p.color = if (rnd.nextBoolean()) light else dark
                val x = r.left + rnd.nextFloat() * r.width(); val y = r.top + rnd.nextFloat() * r.height()
                val sz = 1f + rnd.nextFloat() * 2.5f
                c.drawRect(x, y, x + sz, y + sz, p); i++
            }
        }

        /**
         * Fills the whole canvas with a gradient clipped to one face. Horizontal faces reach alpha
         * 0x66, vertical ones 0x55.
         */
        private fun shade(c: Canvas, p: Paint, path: Path, from: Float, to: Float, horizontal: Boolean) {
            c.save(); c.clipPath(path)
            p.shader = if (horizontal)
                LinearGradient(from, 0f, to, 0f, 0x00000000, 0x66000000, Shader.TileMode.CLAMP)
            else
                LinearGradient(0f, from, 0f, to, 0x00000000, 0x55000000, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p); p.shader = null
            c.restore()
        }
    }
}
