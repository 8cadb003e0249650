/*
 * Hears each picture request, and its cancellation when no image arrives.
 */
package io.gallero.sdk.camera

interface CameraTakePictureCallback {
    fun onTakePictureRequested()
    fun onTakePictureCancelled()
}
