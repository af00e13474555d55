package com.cydelor.lbf

/** Inputs a prepare job needs. */
class SceneRequest(
    val revision: Long,
    val style: SceneStyle,
    val finalScale: Float,
)
