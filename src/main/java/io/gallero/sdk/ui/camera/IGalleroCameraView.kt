/*
 * Contract that callers program camera views against; BaseGalleroCameraView supplies most of it,
 * leaving preview start and stop, picture taking and focus to each backend.
 */
package io.gallero.sdk.ui.camera

import androidx.lifecycle.LifecycleOwner
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange

interface IGalleroCameraView {
    /**
     * Wait between focus completion and the shot, in milliseconds.
     */
    var delayAfterFocusCompleteMs: Long
    /**
     * Owner the camera follows: CameraX binds to it and the mock view observes it.
     */
    var lifecycleOwner: LifecycleOwner?
    var supportedZoomRange: ZoomRange
    /**
     * Gets the clamped zoom after each pinch step.
     */
    var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback?
    val isFlashEnabled: Boolean

    /**
     * First attached handler assignable to clazz, or null.
     */
    fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T?
    fun addFrameHandler(frameHandler: FrameHandler)
    fun removeFrameHandler(frameHandler: FrameHandler)
    fun setPreviewMode(mode: CameraPreviewMode)
    /**
     * The base implementation forwards with isCapturedAutomatically false.
     */
    fun takePicture(acquireFocus: Boolean)
    /**
     * In the base pipeline, listeners hear the request, then either picture callbacks get an image
     * or take-picture callbacks a cancellation.
     */
    fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean)
    fun addPictureCallback(pictureCallback: BasePictureCallback)
    fun removePictureCallback(pictureCallback: BasePictureCallback)
    fun setCaptureCallback(captureCallback: CaptureCallback?)
    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback)
    fun addCameraStateCallback(cameraStateCallback: CameraStateCallback)
    fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback)
    fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)
    fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)
    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean)
    fun autoFocus()
    fun continuousFocus()
    fun useFlash(useFlash: Boolean)
    /**
     * true makes pictures report rotation 90; false removes any lock.
     */
    fun lockToPortrait(lockPicture: Boolean)
    fun lockToLandscape(lockPicture: Boolean)
    fun unlockOrientation()
    fun usePinchToZoom(usePinchToZoom: Boolean)
    /**
     * Frames per second; 0 or less disables the limit.
     */
    fun setAnalyzerFpsLimit(fps: Float)
    fun setPhysicalZoom(zoomRatio: Float)
    fun setPhysicalZoomRange(zoomRange: ZoomRange)
    fun setCameraModule(cameraModule: CameraModule)
    fun setShutterSound(enabled: Boolean)
    fun stopPreview()
    /**
     * Stop, then start.
     */
    fun restartPreview()
    fun lockMinFocusDistance(lock: Boolean)
    fun setForceMaxSnappingSize(enabled: Boolean)
    fun setForceMaxSnappingQuality(enabled: Boolean)
    fun setSnappingAutoAdjustment(enabled: Boolean)
    fun startPreview()
    fun setSquareFrameSizeEnabled(enabled: Boolean)
    fun isSnapAnimationEnabled(enabled: Boolean)
    fun setLiveScannerResolution(frameResolution: CameraLiveScannerResolution)
}
