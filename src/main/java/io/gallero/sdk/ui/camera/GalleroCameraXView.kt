/*
 * Runs the camera through CameraX, bound to the view's lifecycleOwner. Setting an owner, or
 * switching module while bound, calls startPreview, which fetches the process camera provider
 * asynchronously and, on the main executor, unbinds everything and binds preview, image capture
 * and RGBA image analysis. The preview's surface request and the TextureView's SurfaceTexture can
 * arrive in either order; provideSurface runs on both events and answers the request once both
 * exist. Analysis frames enter the base frame pipeline on one background thread, and captured
 * images the base picture pipeline on the main executor.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.ZoomRange
import java.util.concurrent.Executors

class GalleroCameraXView(context: Context) : BaseGalleroCameraView(context), TextureView.SurfaceTextureListener {
    /**
     * Receives the clamped zoom after each pinch step handled by the base class.
     */
    fun interface PinchToZoomCallback { fun onPinchToZoom(zoomRatio: Float) }

    private val textureView = TextureView(context)
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    /**
     * A single thread keeps analysis frames in order and off the UI thread.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Pending request from the preview, kept until the TextureView has a texture and cleared once
     * answered.
     */
    private var surfaceRequest: SurfaceRequest? = null

    init {
        addView(textureView)
        textureView.surfaceTextureListener = this
    }

    /**
     * The texture may come after the request; this answers a waiting one.
     */
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = provideSurface()
    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
    /**
     * Returning true lets the TextureView release the texture itself.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    override var lifecycleOwner: LifecycleOwner?
        get() = super.lifecycleOwner
        set(value) {
            super.lifecycleOwner = value
            // Binding starts as soon as an owner is set; a null owner makes startPreview return
            // without unbinding.
            startPreview()
        }

    override fun startPreview() {
        val owner = lifecycleOwner ?: return
        // getInstance and the future can both fail; each failure is only logged, leaving the view
        // unbound.
        runCatching { ProcessCameraProvider.getInstance(context) }.onFailure(::logFailure).onSuccess { future ->
            future.addListener({ runCatching { bind(future.get(), owner) }.onFailure(::logFailure) }, mainExecutor)
        }
    }

    private fun logFailure(error: Throwable) = Log.e("GalleroCameraXView", "Camera is not available", error)

    private fun bind(provider: ProcessCameraProvider, owner: LifecycleOwner) {
        this.provider = provider
        // Unbinds first, so a rebind after a module switch replaces the use cases instead of
        // adding to them.
        provider.unbindAll()
        val preview = Preview.Builder().build()
        // The request is stored and provideSurface answers it now or when the texture appears.
        preview.setSurfaceProvider(mainExecutor) {
            surfaceRequest = it
            provideSurface()
        }
        val captureMode =
            if (forceMaxSnappingQuality) ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY else ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
        // Without forceMaxSnappingSize the selector has no strategy, so CameraX picks its default
        // size.
        val imageCapture = ImageCapture.Builder().setCaptureMode(captureMode)
            .setResolutionSelector(resolution(if (forceMaxSnappingSize) ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY else null)).build()
        val analysisSize = Size(liveScannerResolution.width, liveScannerResolution.height)
        // RGBA output lets ImageProxy.toBitmap build frames directly; HD asks for 1280x720,
        // falling back to the closest higher size, then lower.
        val analysis = ImageAnalysis.Builder().setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setResolutionSelector(resolution(ResolutionStrategy(analysisSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)))
            .build()
        // use closes every image, including frames the rate limit drops, and toBitmap runs only
        // for frames that pass.
        analysis.setAnalyzer(analysisExecutor) { image -> image.use { deliverFrame(it::toBitmap) } }
        val selector = if (cameraModule == CameraModule.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // Camera and capture are recorded only after a successful bind; a throwing bind is logged
        // by startPreview's runCatching.
        val camera = provider.bindToLifecycle(owner, selector, preview, imageCapture, analysis)
        this.camera = camera
        this.imageCapture = imageCapture
        openCallback?.onCameraOpened()
        notifyPreviewState(true)
        // Takes the lens's zoom range when a state value exists, so later requests clamp to what
        // the lens supports.
        camera.cameraInfo.zoomState.value?.let { supportedZoomRange = ZoomRange(it.minZoomRatio, it.maxZoomRatio) }
        // Reapplies the stored flash flag to the new binding.
        camera.cameraControl.enableTorch(isFlashEnabled)
        // display is null while the view is detached from a window, and then the capture keeps its
        // default rotation.
        display?.let {
            imageCapture.targetRotation = GalleroCameraXConfigProvider.getCameraTargetRotation(it, camera.cameraInfo.sensorRotationDegrees)
        }
    }

    /**
     * A null strategy leaves the selector empty, so CameraX uses its default.
     */
    private fun resolution(strategy: ResolutionStrategy?) =
        ResolutionSelector.Builder().apply { strategy?.let(::setResolutionStrategy) }.build()

    private fun provideSurface() {
        val request = surfaceRequest ?: return
        val texture = textureView.surfaceTexture ?: return
        // Buffer sized to the requested resolution so frames arrive at the size the camera asked
        // for.
        texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        val surface = Surface(texture)
        // The Surface wrapper is released when CameraX reports it is done with it.
        request.provideSurface(surface, mainExecutor) { surface.release() }
        // Cleared so a later texture callback does not answer the same request twice.
        surfaceRequest = null
    }

    override fun stopPreview() {
        // With references dropped, later picture, focus, flash and zoom calls fall through their
        // null checks; a picture request then cancels.
        provider?.unbindAll()
        camera = null
        imageCapture = null
        notifyPreviewState(false)
    }

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        // Listeners hear the request before focusing, even when nothing is bound.
        takePictureCallbacks.forEach { it.onTakePictureRequested() }
        val capture = Runnable {
            // With no bound capture, the elvis below reports a cancellation at once.
            imageCapture?.takePicture(mainExecutor, object : ImageCapture.OnImageCapturedCallback() {
                // use closes the image after delivery; an orientation lock overrides the rotation
                // CameraX reports.
                override fun onCaptureSuccess(image: ImageProxy) =
                    image.use { deliverPicture(it.toBitmap(), it.imageInfo.rotationDegrees, isCapturedAutomatically) }

                // Errors become a null image, which the base turns into a cancellation.
                override fun onError(exception: ImageCaptureException) = deliverPicture(null, 0, isCapturedAutomatically)
            }) ?: deliverPicture(null, 0, isCapturedAutomatically)
        }
        // Focus only when asked and bound; otherwise focus is null and the capture runs
        // immediately.
        val focus = camera?.cameraControl?.takeIf { acquireFocus }?.startFocusAndMetering(centreFocus())
        // The listener runs when the focus future completes, whatever its outcome, then waits
        // delayAfterFocusCompleteMs before capturing.
        focus?.addListener({ postDelayed(capture, delayAfterFocusCompleteMs) }, mainExecutor) ?: capture.run()
    }

    /**
     * A 1x1 factory makes 0.5,0.5 the centre of the frame.
     */
    private fun centreFocus() = FocusMeteringAction.Builder(SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(0.5f, 0.5f)).build()

    override fun autoFocus() { camera?.cameraControl?.startFocusAndMetering(centreFocus()) }

    /**
     * Drops any metering action started by autoFocus or takePicture.
     */
    override fun continuousFocus() { camera?.cameraControl?.cancelFocusAndMetering() }

    override fun useFlash(useFlash: Boolean) {
        super.useFlash(useFlash)
        camera?.cameraControl?.enableTorch(useFlash)
    }

    override fun setPhysicalZoom(zoomRatio: Float) {
        super.setPhysicalZoom(zoomRatio)
        // Sends the clamped value, not the raw request.
        camera?.cameraControl?.setZoomRatio(this.zoomRatio)
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        super.setCameraModule(cameraModule)
        // Rebinds only while bound, picking up the new lens; otherwise the module is used on the
        // next bind.
        if (camera != null) startPreview()
    }
}
