/*
 * Runs one capture: notifies the take-picture callbacks, waits 200 ms, loads the taken image on
 * the IO dispatcher, then either reports cancellation and an error or hands the image to every
 * picture callback and stops the preview.
 */
package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TakePictureTask(private val view: GalleroFenriZoView) {
    suspend fun run() {
        view.takePictureCallbacks.forEach { it.onTakePictureRequested() }
        delay(200)
        val imageRef = withContext(Dispatchers.IO) { view.loadTakenPictureImage() }
        // A missing image also returns before stopPreview, so the preview keeps running.
        if (imageRef == null) {
            view.takePictureCallbacks.forEach { it.onTakePictureCancelled() }
            view.showError("Failed to load captured image. Please check your configuration.")
            return
        }

        withContext(Dispatchers.Default) {
            view.post { view.captureCallback?.onImageCaptured() }
            view.pictureCallbacks.forEach {
                it.onPictureTakenInternal(
                    imageRef,
                    view.pictureParams,
                    emptyList(),
                    false
                )
            }
        }

        view.stopPreview()
    }
}
