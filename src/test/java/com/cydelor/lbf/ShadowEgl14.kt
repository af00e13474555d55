/*
 * Stand-in for the device's EGL, which the host lacks: Robolectric's own EGL14 shadow plus the
 * EGL_NO_* handles (set natively on a device) and the config attributes of its one RGBA8888 config.
 */
package com.cydelor.lbf

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(EGL14::class)
class ShadowEgl14 : ShadowEGL14() {
    companion object {
        @JvmStatic @Implementation fun _nativeClassInit() = listOf("EGL_NO_CONTEXT", "EGL_NO_DISPLAY", "EGL_NO_SURFACE").forEach {
            val type = EGL14::class.java.getField(it).type
            ReflectionHelpers.setStaticField(EGL14::class.java, it, ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L)))
        }

        @JvmStatic @Implementation fun eglGetConfigAttrib(dpy: EGLDisplay, config: EGLConfig, attribute: Int, value: IntArray, offset: Int): Boolean {
            value[offset] = if (attribute in EGL14.EGL_ALPHA_SIZE..EGL14.EGL_RED_SIZE) 8 else 0
            return true
        }
    }
}
