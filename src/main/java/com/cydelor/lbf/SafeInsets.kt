/*
 * Installs a listener that recomputes the union on every insets pass and overwrites the view's
 * padding, so any padding set earlier is lost.
 */
package com.cydelor.lbf

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pads views by the union of the system bar and display cutout insets.
 */
object SafeInsets {

    fun union(wi: WindowInsetsCompat): Insets =
        wi.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

    /** Replace the view's padding with the union insets. */
    fun pad(v: View) {
        ViewCompat.setOnApplyWindowInsetsListener(v) { view, wi ->
            val i = union(wi)
            view.setPadding(i.left, i.top, i.right, i.bottom)
            wi
        }
        // Asks for a pass now, so padding applies even if insets were dispatched before the
        // listener existed.
        ViewCompat.requestApplyInsets(v)
    }
}
