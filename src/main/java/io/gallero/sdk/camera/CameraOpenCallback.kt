/*
 * Hook a camera view calls after opening or binding its camera.
 */
package io.gallero.sdk.camera

fun interface CameraOpenCallback {
    fun onCameraOpened()
}
