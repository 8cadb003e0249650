package fenrizo

import android.view.View
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PostErrorTask(private val view: GalleroFenriZoView, private val text: String) {
    suspend fun run() {
        // The error hint is a view, so it has to be updated on the main thread
        withContext(Dispatchers.Main) {
            // Text is set before the hint becomes visible, so the old message never shows.
            view.viewHolder.errorHint.text = text
            view.viewHolder.errorHint.visibility = View.VISIBLE
        }
    }
}
