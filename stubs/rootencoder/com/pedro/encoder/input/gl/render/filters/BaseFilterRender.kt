/*
 * Stand-in for RootEncoder's BaseFilterRender: a GL filter pass that reads the previous pass's
 * texture and draws into its render handler's framebuffer. Holds only what the project's filters use.
 */
package com.pedro.encoder.input.gl.render.filters

import android.content.Context
import android.opengl.GLES20
import java.nio.FloatBuffer

abstract class BaseFilterRender {
    protected lateinit var squareVertex: FloatBuffer
    val renderHandler = RenderHandler()
    var width = 0
    var height = 0
    var previousTexId = 0

    abstract fun initGlFilter(context: Context)

    open fun draw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderHandler.fboId[0])
        GLES20.glViewport(0, 0, width, height)
        drawFilter()
        disableResources()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    abstract fun drawFilter()
    abstract fun release()
    abstract fun disableResources()
}

/** The pass's framebuffer; 0 is the default one. */
class RenderHandler {
    val fboId = IntArray(1)
}
