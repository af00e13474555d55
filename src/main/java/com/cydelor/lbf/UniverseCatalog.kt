/*
 * Builds a JSON document by hand from a list of entries. The album name is escaped, each entry
 * becomes an object with a photo or video type and numeric fields, and items are ordered by slot.
 */
package com.cydelor.lbf

/**
 * Universe media inventory: one record per album slot, rendered as JSON.
 */
object UniverseCatalog {
    /**
     * One entry per album slot.
     */
    data class Entry(val slot: Int, val video: Boolean, val w: Int, val h: Int, val durMs: Long, val t: Long)

    /**
     * Renders the catalog as JSON, items sorted by slot. Strings are escaped;
     * everything else is numeric.
     */
    fun json(album: String, maxSlot: Int, items: List<Entry>): String {
        val sb = StringBuilder()
        sb.append("{\"album\":\"").append(esc(album)).append("\",\"maxSlot\":").append(maxSlot)
            .append(",\"items\":[")
        /**
         * `sortedBy` is stable, so entries with equal slots keep their input order and all are
         * emitted.
         */
        items.sortedBy { it.slot }.forEachIndexed { i, e ->
            if (i > 0) sb.append(',')
            sb.append("{\"slot\":").append(e.slot).append(",\"type\":\"")
                .append(if (e.video) "video" else "photo").append("\",\"w\":").append(e.w)
                .append(",\"h\":").append(e.h).append(",\"durMs\":").append(e.durMs)
                .append(",\"t\":").append(e.t).append('}')
        }
        sb.append("]}")
        return sb.toString()
    }

    private fun esc(s: String): String {
        val sb = StringBuilder()
        for (ch in s) when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            else -> if (ch.code < 0x20) sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
        }
        return sb.toString()
    }
}
