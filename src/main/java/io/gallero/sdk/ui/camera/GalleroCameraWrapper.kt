/*
 * Wraps a camera view implementation in a FrameLayout by passing each IGalleroCameraView member on
 * to the instance held in galleroCameraView, and starts, stops and destroys the camera through a
 * CustomCameraLifecycleOwner. Each forwarding method first runs ensureCameraView, which throws
 * while the target is unset, and then makes the same call on the target. Only
 * delayAfterFocusCompleteMs and getAttachedFrameHandler skip that check; they fall back to 0 or
 * null, or drop the write. The host calls onResume, onPause and onCloseCamera, and detaching the
 * view from its window also runs onCloseCamera.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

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

/**
 * Delegates every IGalleroCameraView call to galleroCameraView, which a subclass or caller must
 * set before any guarded call; lifecycle is driven through customCameraLifecycleOwner.
 */
abstract class GalleroCameraWrapper(context: Context, val attrs: AttributeSet) :
    FrameLayout(context, attrs), IGalleroCameraView {

    /**
     * Every override in this class forwards to this field, so the host must assign it before
     * calling anything other than the two unguarded members.
     */
    var galleroCameraView: IGalleroCameraView? = null

    /**
     * Created eagerly, so the three lifecycle methods work without setup; setting it to null
     * leaves them with only the null check on galleroCameraView.
     */
    var customCameraLifecycleOwner: CustomCameraLifecycleOwner? = CustomCameraLifecycleOwner()

    var externalLifecycleOwner: LifecycleOwner? = null

    fun ensureCameraView() {
        // Throws IllegalStateException while galleroCameraView is null, so the safe calls after it
        // in each method never skip silently.
        galleroCameraView?:throw IllegalStateException("CameraView is not set")
    }

    /**
     * Nothing in this class calls this method, so the host has to call it, for example from its
     * own resume handling.
     */
    fun onResume() {
        ensureCameraView()
        // Runs after the check, so a missing camera view throws before any lifecycle transition
        // begins.
        customCameraLifecycleOwner?.startCamera()
    }

    /**
     * Stops the camera through the lifecycle owner, which is a separate call from the
     * destroyCamera call in onCloseCamera.
     */
    fun onPause() {
        ensureCameraView()
        customCameraLifecycleOwner?.stopCamera()
    }

    /**
     * onDetachedFromWindow also calls this, so it runs twice if the host calls it explicitly
     * before the view detaches.
     */
    fun onCloseCamera() {
        ensureCameraView()
        customCameraLifecycleOwner?.destroyCamera()
    }

    /**
     * Detaching closes the camera first, so detaching before galleroCameraView is set throws here
     * and super.onDetachedFromWindow is not reached.
     */
    override fun onDetachedFromWindow() {
        onCloseCamera()
        super.onDetachedFromWindow()
    }

    /**
     * Unguarded: while galleroCameraView is null the getter returns 0 and the setter discards the
     * value, so a value set too early is lost and is not applied later.
     */
    override var delayAfterFocusCompleteMs: Long
        get() = galleroCameraView?.delayAfterFocusCompleteMs?: 0
        set(value) {
            galleroCameraView?.delayAfterFocusCompleteMs = value
        }

    /**
     * Unguarded, so it returns null when the view is unset, just as it does when no handler of
     * that class is attached; callers cannot tell the two cases apart.
     */
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        return galleroCameraView?.getAttachedFrameHandler(clazz)
    }

    override fun addFrameHandler(frameHandler: FrameHandler) {
        ensureCameraView()
        galleroCameraView?.addFrameHandler(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        ensureCameraView()
        galleroCameraView?.removeFrameHandler(frameHandler)
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        ensureCameraView()
        galleroCameraView?.setPreviewMode(mode)
    }

    /**
     * Forwards only the focus flag, so the target decides what the capture-automatically flag is
     * for this overload.
     */
    override fun takePicture(acquireFocus: Boolean) {
        ensureCameraView()
        galleroCameraView?.takePicture(acquireFocus)
    }

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        ensureCameraView()
        galleroCameraView?.takePicture(acquireFocus, isCapturedAutomatically)
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        ensureCameraView()
        galleroCameraView?.addPictureCallback(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        ensureCameraView()
        galleroCameraView?.removePictureCallback(pictureCallback)
    }

    /**
     * Accepts null and passes it to the target unchanged.
     */
    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        ensureCameraView()
        galleroCameraView?.setCaptureCallback(captureCallback)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        ensureCameraView()
        galleroCameraView?.setCameraOpenCallback(cameraOpenCallback)
    }

    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        ensureCameraView()
        galleroCameraView?.addCameraStateCallback(cameraStateCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        ensureCameraView()
        galleroCameraView?.removeCameraStateCallback(cameraStateCallback)
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        ensureCameraView()
        galleroCameraView?.addTakePictureCallback(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        ensureCameraView()
        galleroCameraView?.removeTakePictureCallback(cameraTakePictureCallback)
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        ensureCameraView()
        galleroCameraView?.setAutoFocusOnTouch(autoFocusOnTouch)
    }

    override fun autoFocus() {
        ensureCameraView()
        galleroCameraView?.autoFocus()
    }

    override fun continuousFocus() {
        ensureCameraView()
        galleroCameraView?.continuousFocus()
    }

    override fun useFlash(useFlash: Boolean) {
        ensureCameraView()
        galleroCameraView?.useFlash(useFlash)
    }

    override fun lockToPortrait(lockPicture: Boolean) {
        ensureCameraView()
        galleroCameraView?.lockToPortrait(lockPicture)
    }

    override fun lockToLandscape(lockPicture: Boolean) {
        ensureCameraView()
        galleroCameraView?.lockToLandscape(lockPicture)
    }

    override fun unlockOrientation() {
        ensureCameraView()
        galleroCameraView?.unlockOrientation()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        ensureCameraView()
        galleroCameraView?.usePinchToZoom(usePinchToZoom)
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
        ensureCameraView()
        galleroCameraView?.setAnalyzerFpsLimit(fps)
    }

    /**
     * The ratio goes to the target without range checks here; any clamping against the zoom range
     * happens in the target.
     */
    override fun setPhysicalZoom(zoomRatio: Float) {
        ensureCameraView()
        galleroCameraView?.setPhysicalZoom(zoomRatio)
    }

    override fun setPhysicalZoomRange(zoomRange: ZoomRange) {
        ensureCameraView()
        galleroCameraView?.setPhysicalZoomRange(zoomRange)
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        ensureCameraView()
        galleroCameraView?.setCameraModule(cameraModule)
    }

    /**
     * Guarded, unlike delayAfterFocusCompleteMs, so reading this before galleroCameraView is set
     * throws instead of returning the false fallback.
     */
    override val isFlashEnabled: Boolean
        get() {
            ensureCameraView()
            return galleroCameraView?.isFlashEnabled?: false
        }

    override fun setShutterSound(enabled: Boolean) {
        ensureCameraView()
        galleroCameraView?.setShutterSound(enabled)
    }

    override fun stopPreview() {
        ensureCameraView()
        galleroCameraView?.stopPreview()
    }

    override fun restartPreview() {
        ensureCameraView()
        galleroCameraView?.restartPreview()
    }

    override fun lockMinFocusDistance(lock: Boolean) {
        ensureCameraView()
        galleroCameraView?.lockMinFocusDistance(lock)
    }

    /**
     * The snapping switches in this and the next two methods are forwarded independently; this
     * wrapper does not coordinate them.
     */
    override fun setForceMaxSnappingSize(enabled: Boolean) {
        ensureCameraView()
        galleroCameraView?.setForceMaxSnappingSize(enabled)
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        ensureCameraView()
        galleroCameraView?.setForceMaxSnappingQuality(enabled)
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        ensureCameraView()
        galleroCameraView?.setSnappingAutoAdjustment(enabled)
    }

    /**
     * Forwarded as is: beyond the null check, this wrapper adds no ordering between startPreview,
     * stopPreview and restartPreview.
     */
    override fun startPreview() {
        ensureCameraView()
        galleroCameraView?.startPreview()
    }

}
