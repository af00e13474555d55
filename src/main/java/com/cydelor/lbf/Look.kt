/*
 * Defines the look parameter layout and the preset table. Every look is a FloatArray indexed in
 * PARAMS order, and presets, intensity scaling, neutral checks and JSON all rely on that one
 * order. effective scales a stored vector toward neutral, and the isXNeutral checks then test that
 * scaled result. toJson and fromJson round-trip a vector by key, filling keys newer than a file's
 * schema from their defaults.
 */
package com.cydelor.lbf

import org.json.JSONException
import org.json.JSONObject

/**
 * The parameter vector and the named presets.
 */
object Look {
    /**
     * toJson writes SCHEMA, and it is the highest version fromJson accepts.
     */
    const val SCHEMA = 2
    const val NATURAL = "Natural"
    const val CLASSIC = "Classic"
    const val STRONG = "Strong Miniature"

    const val DEFAULT = NATURAL
    const val LEGACY_DEFAULT = "Little Boyfriend"
    const val LEGACY_STRONGER = "Stronger miniature"

    // Order = index into every value array.
    val PARAMS: List<Param> = listOf(
        Param("focusY", "Focus Y", 0f, 1f, null),
        Param("focusWidth", "Band width", 0.05f, 1f, null),
        Param("feather", "Feather", 0.02f, 0.5f, null),
        Param("top", "Top blur", 0f, 1f, 0f),
        Param("bottom", "Bottom blur", 0f, 1f, 0f),
        Param("radius", "Blur radius px", 0f, 100f, 0f),
        Param("angle", "Angle °", -90f, 90f, null),
        Param("saturation", "Saturation", 0.5f, 1.6f, 1f),
        Param("contrast", "Contrast", 0.7f, 1.4f, 1f),
        Param("gamma", "Gamma", 0.7f, 1.4f, 1f),
        Param("exposure", "Exposure EV", -2f, 2f, 0f),
        Param("sharpness", "Sharpness", 0f, 0.3f, 0f),
        Param("cadence", "Motion cadence, unique fps (0=Natural)", 0f, 30f, null),
        // Keys added in schema 2.
        Param("temperature", "Warmth (− cooler, + warmer)", -1f, 1f, 0f, 2),
        Param("tint", "Tint (− green, + magenta)", -1f, 1f, 0f, 2),
        Param("vibrance", "Vibrance", 0f, 1f, 0f, 2),
        Param("rolloff", "Highlight roll-off", 0f, 1f, 0f, 2),
        Param("grain", "Film grain (>1 = heavy)", 0f, 3f, 0f, 2),
        Param("grainSize", "Grain size px", 1f, 8f, null, 2, def = 1.5f),
        Param("speed", "Saved speed ×", 1f, 2f, null, 2, def = 1f),
    )

    /**
     * N fixes the length of every vector built here, so each BUILT_IN row must hold exactly N
     * values.
     */
    val N: Int = PARAMS.size

    val SPEEDS = floatArrayOf(1f, 1.25f, 1.5f, 2f)

    /**
     * Extends the 13 schema-1 values to N by adding neutral colour and grain values, grain size
     * 1.5 and speed 1.
     */
    private fun appendTail(v: FloatArray): FloatArray =
        v + floatArrayOf(0f, 0f, 0f, 0f, 0f, 1.5f, 1f) // temp tint vib rol grain gSize speed

    /**
     * Only the grain value varies, so the two "Strong Miniature" rows differ solely at index 17.
     */
    private fun strong(grain: Float) = doubleArrayOf(
        0.80, 0.40, 0.38, 0.75, 0.85, 41.3, -0.36, 1.12, 1.12, 1.0, 0.10, 0.18, 10.0,
        -0.12, -0.09, 0.52, 0.44, grain.toDouble(), 4.0, 1.50,
    ).map { it.toFloat() }.toFloatArray()

    /**
     * linkedMapOf keeps insertion order, so iteration yields the presets in the order listed here.
     */
    val BUILT_IN: LinkedHashMap<String, FloatArray> = linkedMapOf(
        "Natural" to LookDefaults.naturalValues(),
        "Strong Miniature" to strong(1.75f),
        "Strong Miniature — Reference" to strong(1.00f),
        "Stronger miniature" to doubleArrayOf(
            0.50, 0.36, 0.25, 0.85, 0.95, 56.0, 0.00, 1.12, 1.12, 1.0, 0.10, 0.08, 10.0,
            -0.30, 0.05, 0.45, 0.35, 0.35, 1.5, 1.50,
        ).map { it.toFloat() }.toFloatArray(),
        "Classic" to appendTail(doubleArrayOf(
            0.50, 0.40, 0.25, 0.75, 0.85, 48.0, 0.00, 1.25, 1.15, 1.0, 0.0, 0.10, 15.0,
        ).map { it.toFloat() }.toFloatArray()),
        "Subtle" to appendTail(doubleArrayOf(
            0.50, 0.55, 0.22, 0.45, 0.55, 24.0, 0.00, 1.12, 1.08, 1.0, 0.0, 0.06, 20.0,
        ).map { it.toFloat() }.toFloatArray()),
        "Extreme" to appendTail(doubleArrayOf(
            0.52, 0.22, 0.25, 0.95, 1.00, 80.0, 0.00, 1.40, 1.20, 1.0, 0.0, 0.12, 10.0,
        ).map { it.toFloat() }.toFloatArray()),
        "Ocular natural" to appendTail(doubleArrayOf(
            0.50, 0.65, 0.25, 0.20, 0.30, 18.0, 0.00, 1.03, 1.04, 1.0, 0.0, 0.03, 0.0,
        ).map { it.toFloat() }.toFloatArray()),
    )

    /**
     * This is a linear scan, and an unknown key fails require with the key itself as the message.
     */
    fun idx(key: String): Int = PARAMS.indexOfFirst { it.key == key }.also {
        require(it >= 0) { key }
    }

    /** >1 = heavy grain: slope 2 above 1, identity at or below 1. */
    fun grainAmp(g: Float): Float = if (g <= 1f) g else 1f + (g - 1f) * 2f

    fun luma709(r: Float, g: Float, b: Float): Float = 0.2126f * r + 0.7152f * g + 0.0722f * b

    /**
     * Intensity scaling: keys with a neutral lerp toward it by [intensity]
     * (clamped to 0..1); keys without a neutral pass through unchanged.
     */
    fun effective(values: FloatArray, intensity: Float): FloatArray {
        val t = intensity.coerceIn(0f, 1f)
        return FloatArray(N) { i ->
            val n = PARAMS[i].neutral ?: values[i]
            // For saturation (neutral 1) stored at 1.34 with intensity 0.5, the result is 1 + 0.5
            // × 0.34 = 1.17. An intensity of 2 is clamped to 1 and returns 1.34.
            if (PARAMS[i].neutral != null) n + t * (values[i] - n) else values[i]
        }
    }

    /** True when every key that has a neutral sits exactly at it. */
    fun isNeutral(eff: FloatArray): Boolean = PARAMS.indices.all { i ->
        PARAMS[i].neutral?.let { eff[i] == it } ?: true
    }

    /** True when every key in [keys] sits at its neutral. */
    private fun neutralOn(eff: FloatArray, keys: Set<String>): Boolean =
        PARAMS.indices.all { i -> PARAMS[i].key !in keys || eff[i] == PARAMS[i].neutral }
    /**
     * Every key in both sets has a neutral, and the checks use exact float equality, so a value
     * that only rounds near neutral counts as changed.
     */
    private val COLOR_KEYS = setOf("saturation", "contrast", "gamma", "exposure",
        "temperature", "tint", "vibrance", "rolloff", "grain")
    private val BLUR_KEYS = setOf("top", "bottom", "radius", "sharpness")

    fun isBlurNeutral(eff: FloatArray): Boolean = neutralOn(eff, BLUR_KEYS)
    fun isColorNeutral(eff: FloatArray): Boolean = neutralOn(eff, COLOR_KEYS)

    /**
     * Values are written by key rather than by position, and values must hold at least N entries.
     */
    fun toJson(name: String, values: FloatArray): String = JSONObject().apply {
        put("schema", SCHEMA)
        put("name", name)
        put("values", JSONObject().apply { PARAMS.forEachIndexed { i, p -> put(p.key, values[i].toDouble()) } })
    }.toString(2)

    /**
     * Parse and validate an exported look. Keys newer than the file's schema
     * import at their default.
     */
    @Throws(JSONException::class)
    fun fromJson(text: String): Pair<String, FloatArray> {
        val o = JSONObject(text)
        // A missing schema reads as -1 and fails the next check.
        val schema = o.optInt("schema", -1)
        require(schema in 1..SCHEMA) { "unsupported schema" }
        // The name is trimmed before being cut to 40 characters. A missing name throws
        // JSONException, and an all-space name fails require instead.
        val name = o.getString("name").trim().take(40)
        require(name.isNotEmpty()) { "empty name" }
        val v = o.getJSONObject("values")
        val values = FloatArray(N) { i ->
            val p = PARAMS[i]
            // In a schema-1 file, temperature (since 2) takes p.def without being read. Any other
            // missing key makes getDouble throw JSONException. Defaults pass through the same
            // range check.
            val x = if (p.since > schema) p.def else v.getDouble(p.key).toFloat()
            require(x.isFinite() && x in p.min..p.max) { "${p.key} out of range" }
            x
        }
        return name to values
    }
}
