/*
 * Normalises and checks a user's album name, then builds the photo and video paths from the name.
 */
package com.cydelor.lbf

/**
 * Album names: validation and the storage directories derived from them.
 */
object AlbumNames {
    const val DEFAULT = "My Album"
    const val MAX = 40
    const val LEGACY_VIDEO_DIR = "Movies/LittleBoyfriend/"

    private val BAD = Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]")

    fun validate(raw: String): String {
        // Runs of whitespace collapse to one space before the length check, so "  a   b " becomes
        // "a b", three characters.
        val t = raw.trim().replace(Regex("\\s+"), " ")
        // Each require throws IllegalArgumentException carrying its message.
        require(t.isNotEmpty()) { "Name can't be empty" }
        require(t.length <= MAX) { "Max $MAX characters" }
        require(!BAD.containsMatchIn(t)) { "No / \\ : * ? \" < > | in the name" }
        require(!t.startsWith(".") && ".." !in t) { "Name can't start with a dot or contain .." }
        return t
    }

    fun photoDir(name: String): String = "Pictures/LittleBoyfriend/$name/"
    fun videoDir(name: String): String = "Movies/LittleBoyfriend/$name/"
}
