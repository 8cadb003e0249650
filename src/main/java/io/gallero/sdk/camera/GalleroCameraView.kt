/*
 * Drives the legacy android.hardware.Camera API behind the shared camera-view base. onResume opens
 * the front (id 1) or back (id 0) camera, applies the flash, size, quality and focus flags stored
 * in the base class, installs a preview callback that turns NV21 buffers into bitmaps for the base
 * frame pipeline, and starts the preview; onPause stops and releases it. The SurfaceView holder is
 * attached in surfaceCreated or directly in onResume, whichever finds both camera and surface
 * ready. Picture, focus, flash and zoom calls touch the camera only while one is open.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import io.gallero.sdk.ui.camera.BaseGalleroCameraView
import kotlin.math.abs

class GalleroCameraView(context: Context) : BaseGalleroCameraView(context), SurfaceHolder.Callback {
    private val surfaceView = SurfaceView(context)
    var camera: Camera? = null
        private set
    /**
     * Sensor mounting angle read on open and passed as the picture rotation; 0 until onResume.
     */
    private var sensorOrientation = 0

    init {
        addView(surfaceView)
        surfaceView.holder.addCallback(this)
    }

    /**
     * Covers a surface that appears after onResume opened the camera; before that camera is null
     * and onResume attaches the holder itself.
     */
    override fun surfaceCreated(holder: SurfaceHolder) { camera?.setPreviewDisplay(holder) }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    fun onResume() {
        val id = if (cameraModule == CameraModule.FRONT) 1 else 0
        val camera = Camera.open(id)
        this.camera = camera
        sensorOrientation = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.orientation
        val params = camera.parameters
        params.flashMode = torch(isFlashEnabled)
        if (forceMaxSnappingSize) {
            // Largest by pixel count, not width: 4000x3000 (12,000,000) beats 4608x2592
            // (11,943,936).
            params.supportedPictureSizes.maxBy { it.width * it.height }.let { params.setPictureSize(it.width, it.height) }
        }
        if (forceMaxSnappingQuality) params.jpegQuality = 100
        if (minFocusDistanceLocked) params.focusMode = Camera.Parameters.FOCUS_MODE_MACRO
        // Parameters are edited as a copy; the changes above take effect only when written back
        // here.
        camera.parameters = params
        camera.enableShutterSound(shutterSound)
        // Read after the write-back; the frame callback decodes every buffer with these
        // dimensions.
        val size = params.previewSize
        // deliverFrame takes a lambda, so the NV21 conversion runs only for frames the base class
        // lets through.
        camera.setPreviewCallback { data, _ -> deliverFrame { nv21ToBitmap(data, size.width, size.height) } }
        // Only when the surface already exists; otherwise surfaceCreated attaches it later.
        if (surfaceView.holder.surface?.isValid == true) camera.setPreviewDisplay(surfaceView.holder)
        openCallback?.onCameraOpened()
        startPreview()
    }

    fun onPause() {
        stopPreview()
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    private fun torch(on: Boolean) = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF

    /** NV21 to ARGB, BT.601. */
    private fun nv21ToBitmap(data: ByteArray, width: Int, height: Int) = Bitmap.createBitmap(IntArray(width * height) { i ->
        val uv = width * height + i / width / 2 * width + (i % width and 1.inv())
        // The chroma index uv above: interleaved V,U bytes follow the width*height luma bytes, one
        // chroma row per two luma rows, column rounded down to even. With width 4 and height 4,
        // i=5 (row 1, column 1) gives 16 + 0 + 0 = 16, so V is at 16 and U at 17.
        val y = 1.164f * ((data[i].toInt() and 0xff) - 16)
        val v = (data[uv].toInt() and 0xff) - 128f
        val u = (data[uv + 1].toInt() and 0xff) - 128f
        // Sums can leave 0..255: luma byte 255 with V byte 255 gives about 278 + 203 = 481 red
        // before clamping.
        Color.rgb(channel(y + 1.596f * v), channel(y - 0.813f * v - 0.391f * u), channel(y + 2.018f * u))
    }, width, height, Bitmap.Config.ARGB_8888)

    /**
     * toInt truncates toward zero before clamping, so -3.7 becomes -3 and then 0, and 300.9
     * becomes 255.
     */
    private fun channel(value: Float) = value.toInt().coerceIn(0, 255)

    override fun startPreview() {
        // The elvis returns when no camera is open, so state listeners hear only of previews
        // actually started.
        camera?.startPreview() ?: return
        notifyPreviewState(true)
    }

    override fun stopPreview() {
        camera?.stopPreview() ?: return
        notifyPreviewState(false)
    }

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        val camera = camera ?: return
        // Listeners hear the request before any focusing starts.
        takePictureCallbacks.forEach { it.onTakePictureRequested() }
        val snap = Runnable {
            // Only the JPEG callback is given; a null buffer or an undecodable JPEG reaches
            // deliverPicture as null and becomes a cancellation.
            camera.takePicture(null, null) { data, _ ->
                deliverPicture(data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }, sensorOrientation, isCapturedAutomatically)
            }
        }
        // The focus result is ignored: the shot follows delayAfterFocusCompleteMs later whether
        // focus succeeded or not.
        if (acquireFocus) camera.autoFocus { _, _ -> postDelayed(snap, delayAfterFocusCompleteMs) } else snap.run()
    }

    override fun autoFocus() { camera?.autoFocus(null) }

    override fun continuousFocus() {
        camera?.cancelAutoFocus()
        // Re-reads the current parameters, switches the focus mode and writes them back.
        camera?.parameters = camera?.parameters?.apply { focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE }
    }

    override fun useFlash(useFlash: Boolean) {
        super.useFlash(useFlash)
        // The base stores the flag first, so the next onResume applies it too.
        camera?.parameters = camera?.parameters?.apply { flashMode = torch(useFlash) }
    }

    /** The supported zoom nearest to the ratio. */
    override fun setPhysicalZoom(zoomRatio: Float) {
        super.setPhysicalZoom(zoomRatio)
        val params = camera?.parameters?.takeIf { it.isZoomSupported } ?: return
        // zoomRatios are in hundredths, so the clamped zoom is scaled by 100. With ratios
        // 100,200,400 and clamped zoom 2, distances are 100,0,200 and index 1 wins.
        params.zoom = params.zoomRatios.indices.minBy { abs(params.zoomRatios[it] - this.zoomRatio * 100) }
        camera?.parameters = params
    }
}
