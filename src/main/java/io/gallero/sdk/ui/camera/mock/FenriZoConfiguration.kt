package io.gallero.sdk.ui.camera.mock

/** The mock camera's image paths, given by the library's caller. */
class FenriZoConfiguration(val resourceProvider: ResourceProvider) {
    interface ResourceProvider {
        fun getFrameImagePath(): String
        fun getTakenPictureImagePath(): String
    }
}
