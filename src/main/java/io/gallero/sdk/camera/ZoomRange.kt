package io.gallero.sdk.camera

/**
 * Inclusive bounds for setPhysicalZoom; CameraX replaces it with the camera's own zoom range.
 */
data class ZoomRange(val minZoom: Float, val maxZoom: Float)
