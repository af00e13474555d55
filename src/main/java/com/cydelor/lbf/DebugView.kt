package com.cydelor.lbf

/**
 * What the quad shows in place of the photo for debugging. [OFF] shows no debug view.
 */
enum class DebugView { OFF, DEPTH, VALIDITY, NORMALS, COVERAGE }
