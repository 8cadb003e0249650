/*
 * Exercises each camera view type inside GalleroCameraContainerView under Robolectric, asserting
 * on what listeners record. The test class itself is the picture callback, take-picture callback
 * and mock image-path provider, writing strings into events and frames so whole sequences can be
 * compared. open sets the process-wide view type before building the container, registers every
 * listener and resumes; waitFor alternates idling the main looper with real sleeps, because some
 * work completes on other threads or after delays.
 */
package io.gallero.sdk.ui.camera

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Looper
import android.view.Surface
import android.view.View
import androidx.camera.camera2.internal.KironCamera2DeviceSurfaceManager
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.PictureParams
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.GalleroCameraXConfigProvider.Companion.getCameraTargetRotation
import io.gallero.sdk.ui.camera.mock.FenriZoConfiguration
import io.gallero.sdk.ui.camera.mock.GalleroFenriZoView
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog

/**
 * The application also implements GalleroCameraXConfigProvider, from which the CameraX test reads
 * its config.
 */
class ExampleApplication : Application(), GalleroCameraXConfigProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class GalleroCameraTest : BasePictureCallback(), CameraTakePictureCallback, FenriZoConfiguration.ResourceProvider {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Copy-on-write because callbacks may append from camera or analysis threads while the test
     * reads.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val frames = CopyOnWriteArrayList<String>()
    private var framePath = ""
    private var picturePath = ""
    /**
     * Mock configuration pointing back at this class, so tests change paths by assigning framePath
     * and picturePath.
     */
    private val mock = CameraViewType.Mock(FenriZoConfiguration(this))
    private lateinit var container: GalleroCameraContainerView
    /**
     * Valid only while the container hosts a GalleroCameraView; the cast throws otherwise.
     */
    private val legacyCamera get() = (container.galleroCameraView as GalleroCameraView).camera
    private val errorHint get() = (container.galleroCameraView as GalleroFenriZoView).viewHolder.errorHint

    override fun getFrameImagePath() = framePath
    override fun getTakenPictureImagePath() = picturePath
    override fun onTakePictureRequested() { events += "requested" }
    override fun onTakePictureCancelled() { events += "cancelled" }
    override fun onPictureTakenInternal(
        image: Bitmap, params: PictureParams, previewFrames: List<Bitmap>, isCapturedAutomatically: Boolean
    ) {
        // Recorded as size and reported rotation, such as picture 6x2 90 under a portrait lock.
        events += "picture ${image.width}x${image.height} ${params.imageOrientation}"
    }

    private fun open(type: CameraViewType) {
        // Registers camera 0 with the shadow so Camera.open(0) succeeds for the back lens.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        // Set before the container is built so it hosts the requested type.
        GalleroCameraViewConfigurationProvider.setCameraViewType(type)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = GalleroCameraContainerView(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(container)
        // Frames recorded as WxH strings.
        container.addFrameHandler { frames += "${it.width}x${it.height}" }
        container.addTakePictureCallback(this)
        container.addPictureCallback(this)
        container.addCameraStateCallback { events += "running $it" }
        container.onResume()
    }

    /**
     * Up to rounds tries of 20 ms looper time plus 10 ms real sleep; the default 300 is about 3 s
     * of real time, followed by one last check.
     */
    private fun waitFor(rounds: Int = 300, condition: () -> Boolean): Boolean {
        repeat(rounds) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Real sleep gives other threads time to progress.
            Thread.sleep(10)
        }
        return condition()
    }

    private fun png(file: File, width: Int) = file.apply {
        // Images are always 2 pixels high, so the width alone tells frames apart, such as 5x2.
        outputStream().use { Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun containerHostsTheProvidersTypeAndSwitchesIt() {
        open(CameraViewType.CwacCamera)
        var opened = 0
        container.setCameraOpenCallback { opened++ }
        container.onPause()
        container.onResume()
        // The open callback is not counted until the main looper runs, so it arrives through a
        // posted task.
        assertEquals(0, opened)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, opened)

        val owner = CustomCameraLifecycleOwner()
        container.onPause()
        container.lifecycleOwner = owner
        owner.startCamera()
        val camera = legacyCamera!!
        // Re-attaching the same type is expected to release the old camera and open a new one.
        container.attachCameraView(CameraViewType.CwacCamera)
        assertTrue(shadowOf(camera).isReleased && legacyCamera != null)
        val overlay = View(container.context)
        container.addView(overlay)
        // Swapping to the mock keeps the owner and places the new view at index 0, below the
        // overlay.
        container.attachCameraView(mock)
        assertTrue(container.galleroCameraView is GalleroFenriZoView)
        assertEquals(owner, container.galleroCameraView!!.lifecycleOwner)
        assertEquals(listOf(container.galleroCameraView, overlay), (0..1).map { container.getChildAt(it) })
        container.galleroCameraView = null
        // With no hosted view, starting a preview is expected to throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { container.startPreview() }
    }

    @Test
    fun legacyCameraPreviewsWithinTheBaseRulesUntilPauseReleasesIt() {
        open(CameraViewType.CwacCamera)
        val camera = legacyCamera!!
        assertTrue(shadowOf(camera).isPreviewing)
        // NV21 size for 640x480: full luma plus half-size chroma, 460800 bytes.
        val frame = ByteArray(640 * 480 * 3 / 2)
        shadowOf(camera).invokePreviewCallback(frame)
        container.setSquareFrameSizeEnabled(true)
        // Square crop turns 640x480 into 480x480.
        shadowOf(camera).invokePreviewCallback(frame)
        container.setAnalyzerFpsLimit(1f)
        // Dropped: the clock has not moved, so it is within 1 s of the last frame under the new 1
        // fps limit.
        shadowOf(camera).invokePreviewCallback(frame)
        // Advancing Robolectric's clock by 1 s lets the next frame pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(camera).invokePreviewCallback(frame)
        // Three of four frames arrive: full, cropped, and the one after the clock advanced.
        assertEquals(listOf("640x480", "480x480", "480x480"), frames)

        // Shadow parameters get ratios 100,200,400 so the nearest-ratio choice can be checked.
        camera.parameters = camera.parameters.apply { unflatten("zoom-supported=true;zoom-ratios=100,200,400;max-zoom=2") }
        container.setPhysicalZoomRange(ZoomRange(1f, 2f))
        // 10 clamps to 2, ratio 200, index 1.
        container.setPhysicalZoom(10f)
        assertEquals(1, camera.parameters.zoom)
        container.useFlash(true)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        // Expected to end as a cancellation after the request, since no decodable JPEG comes back.
        container.takePicture(false)
        assertEquals(listOf("running true", "requested", "cancelled"), events)

        container.onPause()
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun mockFramesFollowTheConfiguredFileAndFolderUntilAnEmptyPathStopsThem() {
        val frame = png(folder.newFile("frame.png"), 2)
        framePath = "file://${frame.path}"
        open(mock)
        assertTrue(waitFor { "2x2" in frames })
        // Rewritten at width 5 and dated 10 s later so the newer lastModified triggers a reload.
        png(frame, 5).setLastModified(frame.lastModified() + 10_000)
        assertTrue(waitFor { "5x2" in frames })

        val images = folder.newFolder()
        // b is written first, but sorting by name makes frames run 3x2, 4x2, 3x2.
        png(File(images, "b.png"), 4)
        png(File(images, "a.png"), 3)
        framePath = images.path
        // dropWhile skips frames left from the single-file phase.
        assertTrue(waitFor { frames.dropWhile { it != "3x2" }.size >= 3 })
        assertEquals(listOf("3x2", "4x2", "3x2"), frames.dropWhile { it != "3x2" }.take(3))

        // An empty path is expected to show the error hint; a valid path afterwards must bring no
        // new frames.
        framePath = ""
        assertTrue(waitFor { errorHint.visibility == View.VISIBLE })
        assertEquals("Frame image path is empty. Please set a valid path in the configuration.", errorHint.text.toString())
        val count = frames.size
        framePath = frame.path
        // A short wait of 30 rounds confirms that no frame arrives.
        assertTrue(!waitFor(30) { frames.size > count })
    }

    @Test
    fun mockTakePictureDeliversTheConfiguredPictureOrCancels() {
        framePath = png(folder.newFile("frame.png"), 2).path
        picturePath = png(folder.newFile("picture.png"), 6).path
        open(mock)
        // The lock makes the picture report rotation 90.
        container.lockToPortrait(true)
        assertTrue(waitFor { "running true" in events })
        container.takePicture(false)
        assertTrue(waitFor { "running false" in events })
        // The mock picture is expected to end with the preview stopped, recorded as running false.
        assertEquals(listOf("running true", "requested", "picture 6x2 90", "running false"), events)

        // A missing file decodes to null, expected to give a cancellation and an error hint.
        picturePath = File(folder.root, "missing.png").path
        container.takePicture(false)
        assertTrue(waitFor { errorHint.visibility == View.VISIBLE })
        // Only events after the first four belong to this second attempt.
        assertEquals(listOf("requested", "cancelled"), events.drop(4))
        assertEquals("Failed to load captured image. Please check your configuration.", errorHint.text.toString())
    }

    @Test
    fun cameraXBindsToTheContainerOwnerAndKironModelsGetTheirSurfaceManagerAndRotation() {
        open(CameraViewType.CameraX)
        // The CameraX view is expected to use the container's own lifecycle owner when none is
        // set.
        assertEquals(container.customCameraLifecycleOwner, container.galleroCameraView!!.lifecycleOwner)
        // Binding is expected to fail here and be logged under the view's tag.
        assertTrue(waitFor { ShadowLog.getLogsForTag("GalleroCameraXView").isNotEmpty() })

        val context = container.context.applicationContext
        val provider = (context as GalleroCameraXConfigProvider).cameraXConfig.getDeviceSurfaceManagerProvider(null)!!
        val display = container.display
        shadowOf(display).setRotation(Surface.ROTATION_90)
        // Manufacturer set once; the loop varies only the model.
        ShadowBuild.setManufacturer("Mitac_International_Corp")
        // Expected target rotations for sensor angles 270 and 90 at display rotation 90, per
        // model.
        for ((model, rotation) in listOf("Kiron RC9855W" to 1, "Kiron RC9955W" to 3, "Other" to 1)) {
            ShadowBuild.setModel(model)
            // Only the two Kiron models should get the Kiron surface manager.
            assertEquals(model != "Other", provider.newInstance(context, null, emptySet()) is KironCamera2DeviceSurfaceManager)
            assertEquals(listOf(rotation, 1), listOf(270, 90).map { getCameraTargetRotation(display, it) })
        }
    }

}
