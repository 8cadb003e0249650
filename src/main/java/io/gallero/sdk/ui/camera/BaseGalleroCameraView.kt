/*
 * Holds the state and listener lists shared by the camera view implementations, and the two
 * pipelines they all feed. Subclasses supply startPreview, stopPreview, takePicture, autoFocus and
 * continuousFocus and hand raw output to deliverFrame and deliverPicture, which apply the fps
 * limit, square crop, orientation lock and snap animation before handing results to the registered
 * listeners. Most setters only store a flag that subclasses read when they next open or bind a
 * camera, so such changes take effect on the next start. Listener lists are copy-on-write, so
 * adding or removing during a delivery leaves the loop in progress undisturbed.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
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
import io.gallero.sdk.camera.PictureParams
import io.gallero.sdk.camera.ZoomRange
import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseGalleroCameraView(context: Context) : FrameLayout(context), IGalleroCameraView {
    /**
     * Copy-on-write so frames arriving off the main thread, such as from the CameraX analysis
     * executor, iterate a stable snapshot.
     */
    val frameHandlers = CopyOnWriteArrayList<FrameHandler>()
    val pictureCallbacks = CopyOnWriteArrayList<BasePictureCallback>()
    val takePictureCallbacks = CopyOnWriteArrayList<CameraTakePictureCallback>()
    private val stateCallbacks = CopyOnWriteArrayList<CameraStateCallback>()
    var captureCallback: CaptureCallback? = null
        private set
    /**
     * Single open listener, replaced by each setCameraOpenCallback; subclasses call it when their
     * camera opens.
     */
    protected var openCallback: CameraOpenCallback? = null

    override var delayAfterFocusCompleteMs = 0L
    override var lifecycleOwner: LifecycleOwner? = null
    /**
     * Starts as 1..1, so every zoom request clamps to 1 until a range is set, by
     * setPhysicalZoomRange or by CameraX after binding.
     */
    override var supportedZoomRange = ZoomRange(1f, 1f)
    override var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback? = null
    override var isFlashEnabled = false
        protected set

    /**
     * Last clamped zoom; pinch steps multiply from this value.
     */
    protected var zoomRatio = 1f
    /**
     * 0 or below means no frame rate limit.
     */
    protected var fpsLimit = 0f
    internal var previewMode = CameraPreviewMode.FILL_IN
    internal var cameraModule = CameraModule.BACK
    internal var liveScannerResolution = CameraLiveScannerResolution.HD
    internal var shutterSound = true
    internal var minFocusDistanceLocked = false
    internal var forceMaxSnappingSize = false
    internal var forceMaxSnappingQuality = false
    private var squareFrame = false
    private var snapAnimation = false
    /**
     * Rotation reported with pictures when set: 90 for portrait, 0 for landscape; null uses the
     * camera's own value.
     */
    private var lockedOrientation: Int? = null
    private var pinchToZoom = false
    private var autoFocusOnTouch = false
    /**
     * Time of the last delivered frame; 0 means none yet, so the first frame always passes the
     * limit.
     */
    private var lastDeliveryMs = 0L

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale factors compound: at zoom 2 a factor of 1.1 asks for 2.2, which
            // setPhysicalZoom still clamps, and the listener gets the clamped value.
            setPhysicalZoom(zoomRatio * detector.scaleFactor)
            pinchToZoomListener?.onPinchToZoom(zoomRatio)
            return true
        }
    })

    /**
     * A lock wins over the camera rotation, so after lockToPortrait(true) every picture reports
     * 90.
     */
    protected fun pictureParams(rotation: Int) = PictureParams(lockedOrientation ?: rotation)

    protected fun notifyPreviewState(running: Boolean) = stateCallbacks.forEach { it.onPreviewStateChanged(running) }

    /**
     * Wraps a ready bitmap so the same limit and crop apply; GalleroFenriZoView overrides this to
     * also show the frame.
     */
    open fun deliverFrame(frame: Bitmap) = deliverFrame { frame }

    /**
     * The bitmap is built only after the checks, so dropped frames cost no conversion.
     */
    protected fun deliverFrame(makeFrame: () -> Bitmap) {
        val now = SystemClock.elapsedRealtime()
        // Drops when nobody listens or when too soon: fpsLimit 2 gives 1000/2 = 500 ms, so a frame
        // 300 ms after the last is dropped.
        if (frameHandlers.isEmpty() || fpsLimit > 0 && lastDeliveryMs > 0 && now - lastDeliveryMs < 1000 / fpsLimit) return
        // Stamped before building, so a frame whose conversion throws still counts against the
        // limit.
        lastDeliveryMs = now
        val frame = makeFrame()
        val side = minOf(frame.width, frame.height)
        // Centred square of the shorter side: 640x480 gives a 480x480 cut starting at x=80, y=0.
        val out = if (squareFrame) Bitmap.createBitmap(frame, (frame.width - side) / 2, (frame.height - side) / 2, side, side) else frame
        // Every handler receives the same bitmap instance.
        frameHandlers.forEach { it.handleFrame(out) }
    }

    protected fun deliverPicture(image: Bitmap?, rotation: Int, isCapturedAutomatically: Boolean) {
        // A null image means the capture failed: take-picture listeners hear a cancellation and
        // picture callbacks are skipped.
        if (image == null) return takePictureCallbacks.forEach { it.onTakePictureCancelled() }
        // The animation and captureCallback are queued with post, while the picture callbacks
        // below run directly within this call.
        post {
            // Fades the view in from fully transparent over 300 ms.
            if (snapAnimation) {
                alpha = 0f
                animate().alpha(1f).duration = 300
            }
            captureCallback?.onImageCaptured()
        }
        // Preview frames are passed empty here; the rotation goes through pictureParams, so an
        // orientation lock overrides the camera value.
        pictureCallbacks.forEach { it.onPictureTakenInternal(image, pictureParams(rotation), emptyList(), isCapturedAutomatically) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees events only while pinch zoom is enabled.
        if (pinchToZoom) scaleDetector.onTouchEvent(event)
        // Focus runs on finger lift; the touch position is not used.
        if (autoFocusOnTouch && event.actionMasked == MotionEvent.ACTION_UP) autoFocus()
        // Returning false when both features are off leaves the touch unconsumed by this view.
        return pinchToZoom || autoFocusOnTouch
    }

    /**
     * First handler of the class or a subclass, in add order; null when none matches.
     */
    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>) = frameHandlers.filterIsInstance(clazz).firstOrNull()
    /**
     * Duplicates are kept, so a handler added twice gets each frame twice; removal drops one
     * occurrence.
     */
    override fun addFrameHandler(frameHandler: FrameHandler) { frameHandlers += frameHandler }
    override fun removeFrameHandler(frameHandler: FrameHandler) { frameHandlers -= frameHandler }
    override fun addPictureCallback(pictureCallback: BasePictureCallback) { pictureCallbacks += pictureCallback }
    override fun removePictureCallback(pictureCallback: BasePictureCallback) { pictureCallbacks -= pictureCallback }
    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks += cameraTakePictureCallback
    }
    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks -= cameraTakePictureCallback
    }
    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) { stateCallbacks += cameraStateCallback }
    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) { stateCallbacks -= cameraStateCallback }
    override fun setCaptureCallback(captureCallback: CaptureCallback?) { this.captureCallback = captureCallback }
    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) { openCallback = cameraOpenCallback }
    /**
     * The one-argument form marks the capture as not automatic.
     */
    override fun takePicture(acquireFocus: Boolean) = takePicture(acquireFocus, false)
    /**
     * Only records the flag; subclasses override to also switch the torch.
     */
    override fun useFlash(useFlash: Boolean) { isFlashEnabled = useFlash }
    override fun setPhysicalZoom(zoomRatio: Float) {
        // Clamped into the current range, so 10 within 1..2 becomes 2; coerceIn throws if minZoom
        // is greater than maxZoom.
        this.zoomRatio = zoomRatio.coerceIn(supportedZoomRange.minZoom, supportedZoomRange.maxZoom)
    }
    override fun setPhysicalZoomRange(zoomRange: ZoomRange) { supportedZoomRange = zoomRange }
    override fun setCameraModule(cameraModule: CameraModule) { this.cameraModule = cameraModule }
    override fun setAnalyzerFpsLimit(fps: Float) { fpsLimit = fps }
    override fun setSquareFrameSizeEnabled(enabled: Boolean) { squareFrame = enabled }
    override fun isSnapAnimationEnabled(enabled: Boolean) { snapAnimation = enabled }
    /**
     * Passing false clears any lock, including one set by lockToLandscape.
     */
    override fun lockToPortrait(lockPicture: Boolean) { lockedOrientation = if (lockPicture) 90 else null }
    override fun lockToLandscape(lockPicture: Boolean) { lockedOrientation = if (lockPicture) 0 else null }
    override fun unlockOrientation() { lockedOrientation = null }
    override fun usePinchToZoom(usePinchToZoom: Boolean) { pinchToZoom = usePinchToZoom }
    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) { this.autoFocusOnTouch = autoFocusOnTouch }
    override fun setPreviewMode(mode: CameraPreviewMode) { previewMode = mode }
    override fun setShutterSound(enabled: Boolean) { shutterSound = enabled }
    override fun lockMinFocusDistance(lock: Boolean) { minFocusDistanceLocked = lock }
    override fun setForceMaxSnappingSize(enabled: Boolean) { forceMaxSnappingSize = enabled }
    override fun setForceMaxSnappingQuality(enabled: Boolean) { forceMaxSnappingQuality = enabled }
    override fun setSnappingAutoAdjustment(enabled: Boolean) {}
    override fun setLiveScannerResolution(frameResolution: CameraLiveScannerResolution) { liveScannerResolution = frameResolution }

    /**
     * Stops before starting, so state listeners hear false and then true when both succeed.
     */
    override fun restartPreview() {
        stopPreview()
        startPreview()
    }
}
