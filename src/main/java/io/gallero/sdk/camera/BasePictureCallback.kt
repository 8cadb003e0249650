/*
 * Receives a finished picture with its orientation, preview frames and capture flag.
 */
package io.gallero.sdk.camera

import android.graphics.Bitmap

abstract class BasePictureCallback {
    abstract fun onPictureTakenInternal(image: Bitmap, params: PictureParams, previewFrames: List<Bitmap>, isCapturedAutomatically: Boolean)
}
