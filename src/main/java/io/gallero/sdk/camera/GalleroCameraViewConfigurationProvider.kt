package io.gallero.sdk.camera

/**
 * Process-wide; the mock view reads its configuration from here when it is built.
 */
object GalleroCameraViewConfigurationProvider {
    private var cameraViewType: CameraViewType = CameraViewType.CameraX

    fun getCameraViewType() = cameraViewType
    fun setCameraViewType(type: CameraViewType) { cameraViewType = type }
}
