package io.gallero.sdk.camera

/** Told when a camera view's preview starts or stops. */
fun interface CameraStateCallback {
    /**
     * restartPreview reports false then true; the legacy view reports nothing while no camera is
     * open.
     */
    fun onPreviewStateChanged(running: Boolean)
}
