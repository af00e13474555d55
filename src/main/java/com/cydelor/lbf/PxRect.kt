/*
 * An integer pixel rectangle whose right and bottom edges are excluded from contains.
 */
package com.cydelor.lbf

data class PxRect(val l: Int, val t: Int, val r: Int, val b: Int) {
    val w get() = r - l
    val h get() = b - t
    fun contains(x: Int, y: Int) = x in l until r && y in t until b
}
