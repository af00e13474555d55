/*
 * Assembles fragment program text by plain string concatenation. Every program starts with the one
 * mediump precision head, then the common block and a pass body. The surface variant also inserts
 * an LBF_SURFACE define and appends the library and main. A highp precision line inside a pass is
 * rewritten to mediump when highp is off.
 */
package com.cydelor.lbf

/**
 * Builds complete material fragment programs from shared pieces: a single precision
 * head, the common block, optional surface library and main, and the pass body.
 */
internal object MaterialShaderSource {

    /** One precision head for the whole material program. */
    const val PRECISION = "precision mediump float;\n"

    /** Full-screen quad vertex shader. */
    const val VERT =
"""attribute vec2 aPos;
varying vec2 vUv;
void main(){ vUv = aPos*0.5+0.5; gl_Position = vec4(aPos,0.,1.); }
"""

    /** Prepend the shared precision head to a pass body. When [highp] is false, a
     *  `precision highp float;` line in the pass is lowered to mediump. */
    fun fragment(common: String, pass: String, highp: Boolean = true): String {
        // The replace matches only this exact spelling, so a line with other spacing keeps highp.
        val body = if (highp) pass
                   else pass.replace("precision highp float;", "precision mediump float;")
        return PRECISION + common + "\n" + body
    }

    /** The surface-shading program: precision head, `LBF_SURFACE` define, common block,
     *  surface library, pass body and the caller-supplied [main]. */
    fun surfaceFragment(
        common: String,
        lib: String,
        pass: String,
        main: String,
        surfaceOn: Boolean,
        highp: Boolean = true,
    ): String {
        val body = if (highp) pass
                   else pass.replace("precision highp float;", "precision mediump float;")
        // The define is 1 when surfaceOn and 0 otherwise, and it comes before common so every
        // later block can test it.
        return PRECISION +
            "#define LBF_SURFACE " + (if (surfaceOn) 1 else 0) + "\n" +
            common + "\n" + lib + "\n" + body + "\n" + main
    }
}
