package com.cydelor.lbf

/** One template layer. */
data class Layer(val start: Float, val end: Float, val delayMs: Float, val durMs: Float)
