/*
 * Builds the Natural vector used by Look.BUILT_IN by looking up each PARAMS key. It also computes
 * the one-time preference changes for state saved before VERSION. migrate returns only the entries
 * to write, and an empty result means the state is already current.
 */
package com.cydelor.lbf

import org.json.JSONObject

/**
 * The factory defaults and the one-time migration of saved state to them.
 */
object LookDefaults {

    /** Version of the factory defaults, stamped into saved state under [PREF_VERSION]. */
    const val VERSION = 1
    const val PREF_VERSION = "lookDefaultsV"

    /** Default voice transposition in semitones, seeded as `voiceSemi` on a fresh state. */
    const val VOICE_SEMI = 5f

    /** The factory selection for a never-customised install. */
    const val NATURAL = "Natural"

    /** The factory selection before [VERSION] 1. */
    const val OLD_FACTORY = "Strong Miniature"

    /** Natural preset values by parameter key. */
    private val NATURAL_BY_KEY = mapOf(
        "focusY" to 0.54f, "focusWidth" to 0.27f, "feather" to 0.20f,
        "top" to 0.75f, "bottom" to 0.85f, "radius" to 48f, "angle" to 2.7f,
        "saturation" to 1.34f, "contrast" to 1.21f, "gamma" to 0.99f,
        "exposure" to -0.09f, "sharpness" to 0.23f, "temperature" to -0.13f,
        "tint" to 0.14f, "vibrance" to 0.25f, "rolloff" to 0.06f,
        "grain" to 1.16f, "grainSize" to 1.5f, "cadence" to 10f, "speed" to 1.5f,
    )

    /**
     * getValue throws if a PARAMS key is missing here, so every new Param needs an entry; the
     * map's order does not matter.
     */
    fun naturalValues(): FloatArray = FloatArray(Look.PARAMS.size) { i ->
        NATURAL_BY_KEY.getValue(Look.PARAMS[i].key)
    }

    /**
     * Migration for state saved before [VERSION]: an empty state gets the fresh
     * defaults; an install that never customised its look (selection
     * "Strong Miniature", no saved intensity, no custom "Strong Miniature" set)
     * switches to Natural once; anything else only gets the version stamped.
     * An unreadable custom map counts as customised.
     */
    fun migrate(saved: Map<String, Any?>): Map<String, Any> {
        // A stamp stored as any non-Int type reads as 0 and triggers the migration.
        val v = saved[PREF_VERSION] as? Int ?: 0
        if (v >= VERSION) return emptyMap()
        if (saved.isEmpty()) return mapOf("preset" to NATURAL, "voiceSemi" to VOICE_SEMI, PREF_VERSION to VERSION)
        // A missing or non-String custom entry parses as an empty object and counts as not
        // customised. Only a parse failure defaults to true.
        val keepsCustomSet = runCatching {
            JSONObject(saved["custom"] as? String ?: "{}").has(OLD_FACTORY)
        }.getOrDefault(true)
        // For example, preset "Strong Miniature" with no intensity and no custom value yields
        // preset Natural plus the stamp.
        val untouched = saved["preset"] == OLD_FACTORY &&
            !saved.containsKey("intensity") && !keepsCustomSet
        return if (untouched) mapOf("preset" to NATURAL, PREF_VERSION to VERSION)
        else mapOf(PREF_VERSION to VERSION)
    }
}
