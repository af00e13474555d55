/*
 * The fixed list of models the app offers.
 */
package com.cydelor.lbf

/** The model catalogue. Only the small model is pinned and usable in this build. */
object Models {
    /**
     * Fully pinned, so download() and verify() can run for it.
     */
    val SMALL = ModelSpec(
        id = "migan-pipeline-v2",
        label = "Small (MI-GAN, 27 MB)",
        // Exact immutable blob, pinned to a fixed revision.
        url = "https://huggingface.co/example-user/migan/" +
            "resolve/406830d0fa60666da0071c342ad2fbc8f30c5c64/migan_pipeline_v2.onnx",
        sha256 = "6f1f3530a1a2324b19752018ce756088b07973cda8d7d890034ace5c8a48c40b",
        bytes = 28_079_181,
        wifiOnly = false,
    )

    /**
     * With no URL and an empty checksum, download() returns a non-retryable failure at once.
     */
    val LARGE = ModelSpec(
        id = "sd15-inpaint-int8",
        label = "Large (SD 1.5 inpaint, ~1 GB)",
        url = null, // not pinned yet
        sha256 = "",
        bytes = 1_000_000_000, // estimate for the UI
        wifiOnly = true,
    )
}
