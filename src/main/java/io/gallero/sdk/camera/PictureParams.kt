package io.gallero.sdk.camera

/** @param imageOrientation degrees that turn the picture upright */
data class PictureParams(val imageOrientation: Int)
