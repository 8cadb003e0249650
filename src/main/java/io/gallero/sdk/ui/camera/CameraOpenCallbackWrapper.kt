package io.gallero.sdk.ui.camera

import android.view.View
import io.gallero.sdk.camera.CameraOpenCallback

/** Posts [callback] to the UI thread of [view]. */
class CameraOpenCallbackWrapper(private val view: View, private val callback: CameraOpenCallback) :
    CameraOpenCallback {
    /**
     * Returns at once; the wrapped callback runs later, even when called from the UI thread.
     */
    override fun onCameraOpened() { view.post { callback.onCameraOpened() } }
}
