/*
 * Waits 400 ms, then starts the view's preview only if the given scope is still active.
 */
package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class PreviewStartTask(private val view: GalleroFenriZoView) {
    suspend fun run(scope: CoroutineScope) {
        delay(400)
        scope.ensureActive()
        view.startPreview()
    }
}
