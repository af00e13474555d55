/*
 * Keeps a map from long ids to increasing int slot numbers, rebuilt from and written back to a
 * "next;id:slot,…" string. Once assigned, a slot stays with its id, and new ids draw slots from
 * the counter next.
 */
package com.cydelor.lbf

/**
 * Maps ids to stable slot numbers. Persisted blob "next;id:slot,…".
 */
class UniverseSlots(serialized: String? = null) {
    private val byId = HashMap<Long, Int>()
    var next = 1
        private set

    init {
        // Input without exactly one ';' is ignored, leaving an empty map and next at 1.
        serialized?.split(';')?.takeIf { it.size == 2 }?.let { (n, body) ->
            next = n.toIntOrNull() ?: 1
            body.split(',').forEach { item ->
                item.split(':').takeIf { it.size == 2 }?.let {
                    val slot = it[1].toIntOrNull() ?: return@let
                    byId[it[0].toLongOrNull() ?: return@let] = slot
                    // next is raised past every parsed slot, so "1;5:3" yields next 4.
                    if (slot >= next) next = slot + 1
                }
            }
        }
    }

    fun slotOf(id: Long): Int? = byId[id]

    /** Assign slots to never-seen ids, deterministically (by second ascending, then id ascending). */
    fun assign(items: List<Pair<Long, Long>>): Boolean {
        var changed = false
        // For example, new items (7,2), (3,2), (9,1) get slots in order 9, 3, 7.
        items.filter { it.first !in byId }
            .sortedWith(compareBy({ it.second }, { it.first }))
            .forEach { byId[it.first] = next++; changed = true }
        return changed
    }

    /**
     * This is 0 when no slot exists.
     */
    val maxSlot get() = next - 1

    fun serialize(): String =
        "$next;" + byId.entries.sortedBy { it.value }.joinToString(",") { "${it.key}:${it.value}" }
}
