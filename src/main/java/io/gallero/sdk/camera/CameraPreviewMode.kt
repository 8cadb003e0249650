package io.gallero.sdk.camera

/**
 * The mock view maps FIT_IN to FIT_CENTER and FILL_IN to CENTER_CROP.
 */
enum class CameraPreviewMode {
    FIT_IN, // the whole frame shown
    FILL_IN // the view filled, the frame cropped
}
