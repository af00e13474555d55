/*
 * Three scene models, each carrying a fixed label string.
 */
package com.cydelor.lbf

/**
 * Scene model choices, each with a display label.
 */
enum class SceneModel(val label: String) {
    SMALL("Small"),
    LARGE("Large"),
    PROCEDURAL("Procedural"),
}
