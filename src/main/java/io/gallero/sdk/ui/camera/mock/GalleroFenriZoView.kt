/*
 * Fake camera view that plays images from files instead of hardware. Its configuration comes from
 * the process-wide view type when that is Mock, otherwise from a provider whose paths are empty.
 * Lifecycle events drive coroutines on a main-thread scope: onResume runs PreviewStartTask,
 * startPreview launches MonitorLoopTask, and pictures and resizes run their own tasks, each given
 * this view; the public helpers here load frames and pictures, record errors and size the nested
 * views. An error stored by showError makes ensureNoError cancel the scope passed in, and
 * startPreview clears it again.
 */
package io.gallero.sdk.ui.camera.mock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fenrizo.AdjustNestedViewsTask
import fenrizo.MonitorLoopTask
import fenrizo.PostErrorTask
import fenrizo.PreviewStartTask
import fenrizo.TakePictureTask
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.ui.camera.BaseGalleroCameraView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Mock camera fed from the image files of its [FenriZoConfiguration]. */
class GalleroFenriZoView(context: Context) : BaseGalleroCameraView(context), DefaultLifecycleObserver {
    /**
     * Preview image plus an error text that starts hidden.
     */
    class ViewHolder(val preview: ImageView, val errorHint: TextView)

    /**
     * Read once at construction, so a later change of the provider leaves an existing view
     * unaffected.
     */
    val configuration = (GalleroCameraViewConfigurationProvider.getCameraViewType() as? CameraViewType.Mock)?.configuration
        ?: FenriZoConfiguration(object : FenriZoConfiguration.ResourceProvider {
            override fun getFrameImagePath() = ""
            override fun getTakenPictureImagePath() = ""
        })
    val viewHolder = ViewHolder(ImageView(context), TextView(context).apply { visibility = View.GONE })
    /**
     * Current frame image, replaced by the load methods; null until one loads or when decoding
     * fails.
     */
    var frameBitmap: Bitmap? = null
    /**
     * lastModified of the single file last loaded; a newer timestamp on disk makes
     * shouldReloadFrame true.
     */
    var lastFrameTime = 0L
    /**
     * fpsLimit 10 gives 100 ms between frames; with no limit 33 ms, about 30 frames a second.
     */
    val frameDelay get() = if (fpsLimit > 0) (1000 / fpsLimit).toLong() else 33L
    /**
     * Reports rotation 0 unless an orientation lock sets 90 or 0.
     */
    val pictureParams get() = pictureParams(0)

    /**
     * Main-dispatcher scope for every task; once onDestroy cancels it, new launches here do not
     * run.
     */
    private val scope = MainScope()
    private var starting: Job? = null
    private var loop: Job? = null
    /**
     * Non-null from showError until startPreview clears it.
     */
    @Volatile private var error: String? = null
    /**
     * Position in a frame folder; it keeps counting across calls and folders.
     */
    private var folderIndex = 0

    init {
        addView(viewHolder.preview)
        addView(viewHolder.errorHint)
    }

    override var lifecycleOwner: LifecycleOwner?
        get() = super.lifecycleOwner
        set(value) {
            // Moves the observer from the old owner to the new one, so only the current owner's
            // events drive the view.
            super.lifecycleOwner?.lifecycle?.removeObserver(this)
            super.lifecycleOwner = value
            value?.lifecycle?.addObserver(this)
        }

    override fun onResume(owner: LifecycleOwner) {
        // The job is kept so onPause can cancel a start still in progress.
        starting = scope.launch { PreviewStartTask(this@GalleroFenriZoView).run(this) }
    }

    override fun onPause(owner: LifecycleOwner) {
        starting?.cancel()
        stopPreview()
    }

    override fun onDestroy(owner: LifecycleOwner) = scope.cancel()

    override fun startPreview() {
        // Clears any stored error and hides its hint before starting over.
        error = null
        viewHolder.errorHint.visibility = View.GONE
        // Cancels the old loop first, so restarting never leaves two loops running.
        loop?.cancel()
        loop = scope.launch { MonitorLoopTask(this@GalleroFenriZoView).run(this) }
        openCallback?.onCameraOpened()
        notifyPreviewState(true)
    }

    override fun stopPreview() {
        loop?.cancel()
        notifyPreviewState(false)
    }

    fun checkFileSchema(path: String) = path.removePrefix("file://")

    fun ensureNoError(scope: CoroutineScope) {
        // Cancels the caller's scope, not this view's, so only that task ends.
        if (error != null) scope.cancel()
    }

    suspend fun showError(text: String) {
        // Stored before posting, so ensureNoError sees it while the hint is still pending.
        error = text
        PostErrorTask(this, text).run()
    }

    /** A folder's images in turn, by name. */
    fun loadFrameFromFile(file: File): Boolean {
        // listFiles gives null when the path is not a readable folder, reported as false; Files
        // sort by path, so a.png precedes b.png.
        val images = file.listFiles()?.sorted() ?: return false
        // An empty folder keeps the previous frame yet returns true. With two images the index
        // reads 0,1,2 → a.png, b.png, a.png.
        if (images.isNotEmpty()) frameBitmap = BitmapFactory.decodeFile(images[folderIndex++ % images.size].path)
        return true
    }

    /**
     * A missing file reports lastModified 0, which never exceeds a stored time, so it never
     * triggers a reload.
     */
    fun shouldReloadFrame(path: String) = File(path).lastModified() > lastFrameTime

    fun loadFrameImage(path: String) {
        frameBitmap = BitmapFactory.decodeFile(path)
        // Timestamp recorded so shouldReloadFrame skips the file until it changes on disk.
        lastFrameTime = File(path).lastModified()
    }

    override fun deliverFrame(frame: Bitmap) {
        // The preview shows each frame uncropped, whatever the base rate limit and crop then do
        // with it.
        post { viewHolder.preview.setImageBitmap(frame) }
        super.deliverFrame(frame)
    }

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        // Neither flag is passed to the task.
        scope.launch { TakePictureTask(this@GalleroFenriZoView).run() }
    }

    fun loadTakenPictureImage(): Bitmap? =
        BitmapFactory.decodeFile(checkFileSchema(configuration.resourceProvider.getTakenPictureImagePath()))

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Resizing the children runs as a task on the scope, not inside this callback.
        scope.launch { AdjustNestedViewsTask(this@GalleroFenriZoView).run() }
    }

    fun adjustNestedViewsSize() {
        // Preview fills the whole view; FIT_IN letterboxes the image, FILL_IN crops it.
        viewHolder.preview.layoutParams = LayoutParams(width, height)
        viewHolder.preview.scaleType =
            if (previewMode == CameraPreviewMode.FIT_IN) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
    }

    /**
     * No lens to move, so both focus calls do nothing.
     */
    override fun autoFocus() {}

    override fun continuousFocus() {}
}
