/*
 * Checks the Look parameter tables from several sides. Look.effective blends a look toward
 * neutral, and three neutral checks read the result. Saved looks round-trip through JSON and are
 * validated on load. LookDefaults.migrate returns only the preference writes an upgrade needs.
 * FinishFilter's grain seed repeats on a fixed cycle.
 */
package com.cydelor.lbf

import com.cydelor.lbf.Look.idx
import com.cydelor.lbf.LookDefaults.PREF_VERSION
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LooksTest {
    private val natural = Look.BUILT_IN.getValue(Look.NATURAL)
    /**
     * Runs the three checks on one array in a fixed order (overall, blur only, colour only), so
     * each assertion below reads as a triple.
     */
    private val checks = { e: FloatArray -> listOf(Look.isNeutral(e), Look.isBlurNeutral(e), Look.isColorNeutral(e)) }

    @Test fun effectiveLerpsKeysWithANeutralAndTheChecksReadTheResult() {
        val half = Look.effective(natural, 0.5f)
        assertEquals(1.17f, half[idx("saturation")], 1e-6f)
        assertEquals(24f, half[idx("radius")], 1e-6f)
        // focusY is not blended: at half strength it keeps natural's exact value.
        assertEquals(natural[idx("focusY")], half[idx("focusY")], 0f)
        // An amount of 2 returns natural unchanged, so amounts above 1 act as 1. The -1 below
        // yields the array that passes all three checks once focusY is set.
        assertArrayEquals(natural, Look.effective(natural, 2f), 1e-6f)
        val flat = Look.effective(natural, -1f)
        assertEquals(listOf(false, false, false), checks(natural))
        // Changing only focusY keeps all three true, so no check reads focusY. Sharpness breaks
        // the overall and blur checks but not colour. Grain breaks overall and colour but not
        // blur.
        assertEquals(listOf(true, true, true), checks(flat.copyOf().also { it[idx("focusY")] = 0.1f }))
        assertEquals(listOf(false, false, true), checks(flat.copyOf().also { it[idx("sharpness")] = 0.1f }))
        assertEquals(listOf(false, true, false), checks(flat.copyOf().also { it[idx("grain")] = 0.5f }))
        assertEquals("nope", runCatching { idx("nope") }.exceptionOrNull()?.message)
    }

    @Test fun jsonRoundTripsByKeyAndFillsKeysNewerThanTheFile() {
        val strong = Look.BUILT_IN.getValue(Look.STRONG)
        val (name, back) = Look.fromJson(Look.toJson("  My look " + "x".repeat(50), strong))
        // Leading spaces are trimmed and the name is cut to 40 characters: "My look " is 8
        // characters, plus 32 x's.
        assertEquals("My look " + "x".repeat(32), name)
        assertArrayEquals(strong, back, 0f)
        val v1 = JSONObject(Look.toJson("Old", strong)).apply {
            put("schema", 1)
            Look.PARAMS.filter { it.since == 2 }.forEach { getJSONObject("values").remove(it.key) }
        }
        // The schema-1 file lacks every key added in schema 2. Loading it keeps the first 13
        // values from the file and fills indexes 13 to N with the fixed values asserted below,
        // whatever strong holds there.
        val old = Look.fromJson(v1.toString()).second
        assertArrayEquals(strong.copyOf(13), old.copyOf(13), 0f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 0f, 0f, 1.5f, 1f), old.copyOfRange(13, Look.N), 0f)
    }

    @Test fun jsonRejectsUnknownSchemasEmptyNamesMissingKeysAndOutOfRangeValues() {
        val bad = { edit: JSONObject.() -> Unit ->
            runCatching { Look.fromJson(JSONObject(Look.toJson("a", natural)).apply(edit).toString()) }.exceptionOrNull()
        }
        assertEquals("unsupported schema", bad { put("schema", Look.SCHEMA + 1) }?.message)
        assertEquals("unsupported schema", bad { remove("schema") }?.message)
        assertEquals("empty name", bad { put("name", "   ") }?.message)
        assertEquals("radius out of range", bad { getJSONObject("values").put("radius", 100.5) }?.message)
        // In a current-schema file a missing key is not filled in as it is for schema 1; the JSON
        // library's own exception escapes.
        assertTrue(bad { getJSONObject("values").remove("tint") } is JSONException)
    }

    @Test fun migrateMovesOnlyAnUntouchedOldFactoryLookToNatural() {
        val stamp = PREF_VERSION to 1
        // An empty store gets the Natural preset, a voiceSemi of 5 and the stamp. A store already
        // stamped with the Int 1 needs no writes. The String "1" below does not count as a stamp.
        assertEquals(mapOf("preset" to "Natural", "voiceSemi" to 5f, stamp), LookDefaults.migrate(emptyMap()))
        assertEquals(emptyMap<String, Any>(), LookDefaults.migrate(mapOf(stamp)))
        val old = mapOf("preset" to LookDefaults.OLD_FACTORY)
        assertEquals(mapOf("preset" to "Natural", stamp), LookDefaults.migrate(old + ("custom" to """{"Mine":{}}""") + (PREF_VERSION to "1")))
        // Each of these only gets the stamp: a changed intensity, a custom look named "Strong
        // Miniature", unreadable custom JSON, or a preset that is not the old factory look.
        listOf(old + ("intensity" to 0.8f), old + ("custom" to """{"Strong Miniature":{}}"""), old + ("custom" to "{"),
            mapOf("preset" to Look.CLASSIC)).forEach { assertEquals(mapOf(stamp), LookDefaults.migrate(it)) }
    }

    @Test fun grainSeedCyclesEvery997Ticks() {
        // seedOf repeats every 997 ticks: 997 gives 0, and 5 + 3·997 gives the same value as 5.
        assertEquals(1.854f, FinishFilter.seedOf(1000), 1e-3f)
        assertEquals(0f, FinishFilter.seedOf(997), 0f)
        assertEquals(FinishFilter.seedOf(5), FinishFilter.seedOf(5 + 3 * 997), 0f)
    }
}
