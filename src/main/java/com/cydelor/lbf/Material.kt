/*
 * Holds one material's description, where only id, name, status, passes and textures are required.
 */
package com.cydelor.lbf

/**
 * A catalogue material: its shader passes, textures and optional cell or
 * surface mapping.
 */
data class Material(
    val id: String,
    val name: String,
    val status: String,
    val passes: List<MaterialPass>,
    val textures: List<String>,
    /** Shader folder. */
    val dir: String = "shaders/material",
    /** Cell as (cols, rows); null when unset. */
    val cell: Pair<Int, Int>? = null,
    /** Surface name; null when unset. */
    val surface: String? = null,
) {
    /**
     * Only the id "original" sets this flag, and name and status play no part.
     */
    val isOriginal: Boolean get() = id == "original"
}
