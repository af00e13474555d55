/*
 * Holds materials, merges registries so that earlier entries win, and filters them into what a
 * picker may show, always led by the built-in Original. parse turns a schema-1 JSON body into a
 * registry: it drops malformed entries one by one and falls back to an empty registry when the
 * body as a whole cannot be read. resolve maps a stored id back onto the selectable list, so a
 * removed or hidden material degrades to Original.
 */
package com.cydelor.lbf

import org.json.JSONArray
import org.json.JSONObject

class MaterialRegistry(val materials: List<Material>) {

    private val byId = materials.associateBy { it.id }

    /** Merge: entries of this registry stay ahead and win on id collisions. */
    operator fun plus(other: MaterialRegistry): MaterialRegistry =
        MaterialRegistry(materials + other.materials.filter { o -> materials.none { it.id == o.id } })

    /** Original first, then non-original materials that have passes and status `ship`; debug also
     *  lists those with status `candidate`. */
    fun selectable(debug: Boolean): List<Material> =
        listOf(ORIGINAL_MATERIAL) + materials.filter {
            // A candidate shows only in debug, so an id saved while debugging resolves to Original
            // once debug is off.
            !it.isOriginal && (it.status == "ship" || (debug && it.status == "candidate")) &&
                it.passes.isNotEmpty()
        }

    /** A stored id that no longer resolves among the selectable materials falls back to Original. */
    fun resolve(id: String, debug: Boolean): Material =
        selectable(debug).firstOrNull { it.id == id } ?: ORIGINAL_MATERIAL

    companion object {
        const val DIR = "shaders/material"
        const val ORIGINAL = "original"

        val ORIGINAL_MATERIAL = Material(
            id = ORIGINAL, name = "Original", status = "ship",
            passes = emptyList(), textures = emptyList(),
        )

        val EMPTY = MaterialRegistry(emptyList())

        /**
         * Parse a registry JSON body. [dir] is where its files live. Never throws: anything that fails
         * to parse yields [EMPTY]. Entries with an empty or duplicate id are skipped, as are passes
         * without a frag and empty texture refs.
         */
        fun parse(json: String?, dir: String = DIR): MaterialRegistry = try {
            // A null body, a schema other than 1 (a missing schema reads as 0) and any exception
            // all give EMPTY. A missing materials array makes getJSONArray throw and lands in the
            // catch.
            if (json == null) EMPTY else {
                val root = JSONObject(json)
                if (root.optInt("schema", 0) != 1) EMPTY else {
                    val arr: JSONArray = root.getJSONArray("materials")
                    val out = ArrayList<Material>()
                    for (i in 0 until arr.length()) {
                        val m = arr.optJSONObject(i) ?: continue
                        val id = m.optString("id", "")
                        // On duplicate ids the first occurrence is kept and later ones are skipped
                        // whole.
                        if (id.isEmpty() || out.any { it.id == id }) continue

                        val passes = ArrayList<MaterialPass>()
                        val ps = m.optJSONArray("passes")
                        for (j in 0 until (ps?.length() ?: 0)) {
                            val p = ps?.optJSONObject(j) ?: continue
                            val frag = p.optString("frag", "")
                            // Scale is clamped into 0.125..1, so 2.0 becomes 1 and 0.05 becomes
                            // 0.125; a missing scale means 1.
                            if (frag.isNotEmpty()) passes.add(
                                MaterialPass(
                                    frag = frag,
                                    scale = p.optDouble("scale", 1.0).toFloat().coerceIn(0.125f, 1f),
                                    grid = p.optBoolean("grid", false),
                                    surf = p.optBoolean("surf", false),
                                )
                            )
                        }

                        val textures = ArrayList<String>()
                        val ts = m.optJSONArray("textures")
                        for (j in 0 until (ts?.length() ?: 0)) {
                            val t = ts?.opt(j)
                            // A texture object names its file under file, else under src; any
                            // other value is used as its string form.
                            val file = when (t) {
                                is JSONObject -> t.optString("file", t.optString("src", ""))
                                else -> t?.toString() ?: ""
                            }
                            if (file.isNotEmpty()) textures.add(file)
                        }

                        // Cell is kept only as exactly two positive ints: [24, 32] gives the pair,
                        // while [24, 0] or a three-element array gives null. optInt reads a
                        // non-number as 0, so getInt below is reached only for readable ints.
                        val c = m.optJSONArray("cell")
                        val cell: Pair<Int, Int>? =
                            if (c != null && c.length() == 2 && c.optInt(0) > 0 && c.optInt(1) > 0)
                                c.getInt(0) to c.getInt(1) else null

                        // Name defaults to the id and status to candidate, so an entry without a
                        // status shows only in debug lists; an empty surface is stored as null.
                        out.add(
                            Material(
                                id = id,
                                name = m.optString("name", id),
                                status = m.optString("status", "candidate"),
                                passes = passes,
                                textures = textures,
                                dir = dir,
                                cell = cell,
                                surface = m.optString("surface", "").ifEmpty { null },
                            )
                        )
                    }
                    MaterialRegistry(out)
                }
            }
        } catch (t: Throwable) {
            EMPTY
        }
    }
}
