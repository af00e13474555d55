package com.cydelor.lbf

/** Action-strip mode. */
enum class StripMode { COACH, TINTED, OFF }
