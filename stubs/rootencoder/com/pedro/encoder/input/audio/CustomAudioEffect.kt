/*
 * Stand-in for RootEncoder's CustomAudioEffect: an effect the microphone input runs over each
 * PCM buffer before encoding.
 */
package com.pedro.encoder.input.audio

abstract class CustomAudioEffect {
    abstract fun process(pcmBuffer: ByteArray): ByteArray
}
