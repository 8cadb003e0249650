/*
 * Runs an endless frame loop for the view: on the IO dispatcher it resolves the configured frame
 * path and loads the frame, then on the Default dispatcher it delivers the current bitmap and
 * waits frameDelay, repeating until the scope is cancelled.
 */
package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class MonitorLoopTask(private val view: GalleroFenriZoView) {
    suspend fun run(scope: CoroutineScope) {
        // Alternates between loading the frame image and delivering it until cancelled
        while (true) {
            // Throws CancellationException once the scope is cancelled, which is the only exit
            // from the loop.
            scope.ensureActive()
            view.ensureNoError(scope)
            withContext(Dispatchers.IO) {
                val path = view.checkFileSchema(view.configuration.resourceProvider.getFrameImagePath())
                if (path.isEmpty()) {
                    view.showError("Frame image path is empty. Please set a valid path in the configuration.")
                    return@withContext
                }

                // A true result here ends this pass without calling loadFrameImage.
                if (view.loadFrameFromFile(File(path))) {
                    return@withContext
                }

                // Load only on first run or when the frame has to be reloaded
                if (view.lastFrameTime == 0L || view.shouldReloadFrame(path)) {
                    view.loadFrameImage(path)
                }
            }

            scope.ensureActive()
            view.ensureNoError(scope)

            withContext(Dispatchers.Default) {
                // A null frameBitmap skips delivery, but the delay still runs, so the loop keeps
                // its pace.
                view.frameBitmap?.also { view.deliverFrame(it) }
                delay(view.frameDelay)
            }
        }
    }
}
