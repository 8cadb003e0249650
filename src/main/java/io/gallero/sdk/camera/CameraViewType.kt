/*
 * Picks the camera view implementation; only the mock variant carries image-path configuration.
 */
package io.gallero.sdk.camera

import io.gallero.sdk.ui.camera.mock.FenriZoConfiguration

sealed class CameraViewType {
    object CwacCamera : CameraViewType()
    object CameraX : CameraViewType()
    class Mock(val configuration: FenriZoConfiguration) : CameraViewType()
}
