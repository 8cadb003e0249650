/*
 * Called from a posted UI task once a captured image arrived.
 */
package io.gallero.sdk.camera

fun interface CaptureCallback {
    fun onImageCaptured()
}
