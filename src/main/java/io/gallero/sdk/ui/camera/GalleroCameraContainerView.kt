/*
 * Hosts one camera view inside a FrameLayout, picking the implementation from the CameraViewType
 * the configuration provider reports, and forwards camera settings to whichever view is current.
 * attachCameraView swaps the child view and updates galleroCameraView, which every delegating
 * member reads, so they fall back to defaults or do nothing while it is null. Lifecycle owners are
 * chosen in the order external, then custom, then the view tree. The legacy view is resumed and
 * paused through a LegacyCameraLifecycleWrapper observer, which moveLegacyCameraView unregisters
 * and re-registers whenever the owner or the view changes.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewTreeLifecycleOwner
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView

/**
 * Wrapper class to render camera on screen with respect to [CameraViewType] set in [GalleroCameraViewConfigurationProvider].
 */
open class GalleroCameraContainerView(context: Context, attrs: AttributeSet) :
    GalleroCameraWrapper(context, attrs) {

    /**
     * Starts from the provider's type; the init block attaches that view, and the private setter
     * only rebuilds the camera when the new type differs from the current one, so assigning the
     * same value is a plain write.
     */
    var cameraViewType: CameraViewType = GalleroCameraViewConfigurationProvider.getCameraViewType()
        private set(cameraViewType) {
            if (cameraViewType != field) {
                field = cameraViewType
                attachCameraView(cameraViewType)
            } else {
                field = cameraViewType
            }
        }

    init {
        attachCameraView(cameraViewType)
    }

    override var delayAfterFocusCompleteMs: Long
        get() {
            // With no camera view attached this reports 0L, and writes to the setter are dropped.
            return galleroCameraView?.delayAfterFocusCompleteMs ?: 0L
        }
        set(value) {
            galleroCameraView?.delayAfterFocusCompleteMs = value
        }
    override var lifecycleOwner: LifecycleOwner?
        get() {
            return galleroCameraView?.lifecycleOwner
        }
        set(value) {
            // Must run before externalLifecycleOwner is replaced, because moveLegacyCameraView
            // removes the observer from legacyCameraOwner, which still reads the previous owner at
            // this point.
            moveLegacyCameraView(value)
            // Clearing the custom owner makes the external owner the only candidate for later
            // legacy observer lookups.
            customCameraLifecycleOwner = null
            externalLifecycleOwner = value
            galleroCameraView?.lifecycleOwner = externalLifecycleOwner
        }

    override var supportedZoomRange: ZoomRange
        get() {
            // Falls back to an empty ZoomRange(0f, 0f) while no camera view is attached.
            return galleroCameraView?.supportedZoomRange ?: ZoomRange(0f, 0f)
        }
        set(value) {
            galleroCameraView?.supportedZoomRange = value
        }

    override var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback?
        get() {
            return galleroCameraView?.pinchToZoomListener
        }
        set(value) {
            galleroCameraView?.pinchToZoomListener = value
        }

    override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
        return galleroCameraView?.getAttachedFrameHandler(clazz)
    }

    override fun setPhysicalZoom(zoomRatio: Float) {
        galleroCameraView?.setPhysicalZoom(zoomRatio)
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
        galleroCameraView?.setAnalyzerFpsLimit(fps)
    }

    override fun setSquareFrameSizeEnabled(enabled: Boolean) {
        galleroCameraView?.setSquareFrameSizeEnabled(enabled)
    }

    override fun isSnapAnimationEnabled(enabled: Boolean) {
        galleroCameraView?.isSnapAnimationEnabled(enabled)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        // wrap the callback before handing it to the base class
        super.setCameraOpenCallback(CameraOpenCallbackWrapper(this, cameraOpenCallback))
    }

    override fun setLiveScannerResolution(frameResolution: CameraLiveScannerResolution) {
        galleroCameraView?.setLiveScannerResolution(frameResolution)
    }

    /**
     * Lifecycle wrapper for the legacy camera view
     */
    data class LegacyCameraLifecycleWrapper(val cameraView: GalleroCameraView) :
        LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart(lifecycleOwner: LifecycleOwner) {
            cameraView.onResume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop(lifecycleOwner: LifecycleOwner) {
            cameraView.onPause()
        }
    }

    /**
     * Removes any attached camera view and initializes a new one based on provided [CameraViewType]
     * */
    fun attachCameraView(type: CameraViewType) {
        // Unregisters and pauses a current legacy view before it is removed, so it does not keep
        // receiving lifecycle events.
        moveLegacyCameraView(null)
        // Only camera-type children are removed, so overlay views added to the container stay in
        // place.
        val toRemove =
            children.filter { it is GalleroCameraXView || it is GalleroCameraView || it is GalleroFenriZoView }
        toRemove.forEach { removeView(it) }

        val cameraView = when (type) {
            CameraViewType.CwacCamera -> {
                GalleroCameraView(context).also { view ->
                    val wrapper = LegacyCameraLifecycleWrapper(view)
                    // The legacy view only resumes and pauses through this observer; with no
                    // owner at attach time it is never registered.
                    legacyCameraOwner?.lifecycle?.addObserver(wrapper)
                }
            }
            is CameraViewType.CameraX -> {
                GalleroCameraXView(context).also { view ->
                    view.lifecycleOwner = externalLifecycleOwner
                        ?: customCameraLifecycleOwner
                        ?: ViewTreeLifecycleOwner.get(view)
                }
            }
            is CameraViewType.Mock -> {
                GalleroFenriZoView(context).also { view ->
                    view.lifecycleOwner = externalLifecycleOwner
                        ?: customCameraLifecycleOwner
                        ?: ViewTreeLifecycleOwner.get(view)
                }
            }
        }
        // Set before addView so delegating members target the new view as soon as it is attached.
        galleroCameraView = cameraView

        // Index 0 puts the camera beneath any overlay children already in the container.
        addView(cameraView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private val legacyCameraOwner get() = externalLifecycleOwner ?: customCameraLifecycleOwner

    /**
     * Does nothing unless the current view is the legacy type. With a null owner the view is left
     * paused; with a non-null owner, a started lifecycle replays ON_START to the new observer and
     * resumes the view.
     */
    private fun moveLegacyCameraView(owner: LifecycleOwner?) {
        val view = galleroCameraView as? GalleroCameraView ?: return
        legacyCameraOwner?.lifecycle?.removeObserver(LegacyCameraLifecycleWrapper(view))
        view.onPause()
        owner?.lifecycle?.addObserver(LegacyCameraLifecycleWrapper(view))
    }

    companion object
}
