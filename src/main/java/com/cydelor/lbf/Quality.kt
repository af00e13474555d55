/*
 * Four quality levels, Q0 to Q3, with ordinals 0 to 3.
 */
package com.cydelor.lbf

enum class Quality { Q0, Q1, Q2, Q3 }
