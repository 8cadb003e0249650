/*
 * Forwards a single suspend run call to the view's adjustNestedViewsSize.
 */
package fenrizo

import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView

class AdjustNestedViewsTask(private val view: GalleroFenriZoView) {
    suspend fun run() {
        view.adjustNestedViewsSize()
    }
}
