/*
 * Names the states; no transitions between them are defined here.
 */
package com.cydelor.lbf

enum class TdState {
    UNSUPPORTED,
    OFF,
    SCANNING,
    STABILIZING,
    READY,
    ACTIVE,
    REACQUIRING,
}
