/*
 * Describes one downloadable model: its id, the URL and checksum it is pinned to, its exact size,
 * and whether it needs an unmetered network.
 */
package com.cydelor.lbf

/** Pinned model artefact.
 *  The SHA-256 is checked before a model is usable. */
data class ModelSpec(
    val id: String,
    val label: String,
    val url: String?, // null until pinned for this build
    val sha256: String, // empty until pinned
    val bytes: Long,
    val wifiOnly: Boolean,
) {
    /**
     * The file name on disk is derived from the id, so the id must be usable in a file name.
     */
    val fileName get() = "$id.onnx"
}
