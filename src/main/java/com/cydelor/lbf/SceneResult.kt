/*
 * Outcome passed to a prepare job's callback: a ready asset or a failure reason.
 */
package com.cydelor.lbf

sealed class SceneResult {
    class Ready(val asset: SceneAsset) : SceneResult()
    class Failed(val reason: String) : SceneResult()
}
