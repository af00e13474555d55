/*
 * Stand-in for RootEncoder's preview view: the view the camera stream's output is shown in. Plain:
 * under the host GL draws nothing, so it shows black.
 */
package com.pedro.library.view

import android.content.Context
import android.graphics.Color
import android.view.View

class PreviewView(context: Context) : View(context) {
    init { setBackgroundColor(Color.BLACK) }
}
