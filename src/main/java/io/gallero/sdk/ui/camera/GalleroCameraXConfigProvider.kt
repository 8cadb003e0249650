package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Display
import android.view.Surface

import androidx.camera.camera2.Camera2Config
import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager
import androidx.camera.camera2.internal.KironCamera2DeviceSurfaceManager
import androidx.camera.core.CameraXConfig
import androidx.camera.core.impl.CameraDeviceSurfaceManager

/**
 * Provides custom configuration for CameraX library.
 */
interface GalleroCameraXConfigProvider : CameraXConfig.Provider {

    @SuppressLint("RestrictedApi")
    override fun getCameraXConfig(): CameraXConfig {
        // Starts from the default Camera2 config and replaces only the device surface manager
        // provider.
        val builder = CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
        builder.setDeviceSurfaceManagerProvider(::createDeviceSurfaceManager)
        return builder.build()
    }

    companion object {
        /**
         * API to get fixed camera target rotation for device. Works only for
         * Mitac_International_Corp Kiron RC9955W device
         * other devices stay with unchanged rotation
         *
         * @return camera target rotation
         */
        @JvmStatic
        fun getCameraTargetRotation(display: Display, cameraSensorOrientation: Int?): Int {
            // Only this manufacturer and model pair gets a changed rotation; every other device
            // returns display.rotation as is.
            return if (Build.MANUFACTURER == "Mitac_International_Corp" && Build.MODEL == "Kiron RC9955W") {
                // invert the rotation for Kiron RC9955W when the sensor orientation is 270
                display.rotation.takeIf { cameraSensorOrientation == null || cameraSensorOrientation != 270 } ?: let {
                    when (display.rotation) {
                        Surface.ROTATION_0 -> Surface.ROTATION_180
                        Surface.ROTATION_90 -> Surface.ROTATION_270
                        Surface.ROTATION_180 -> Surface.ROTATION_0
                        Surface.ROTATION_270 -> Surface.ROTATION_90
                        else -> display.rotation
                    }
                }

            } else {
                display.rotation
            }
        }

        // Uses a custom DeviceSurfaceManager on Kiron RC9855W and RC9955W devices,
        // the default Camera2 one everywhere else
        private fun createDeviceSurfaceManager(
            context: Context,
            cameraManager: Any?,
            availableCameraIds: Set<String>,
        ): CameraDeviceSurfaceManager {
            // The custom manager covers both RC9855W and RC9955W, while getCameraTargetRotation
            // changes rotation only on RC9955W.
            if ((Build.MANUFACTURER == "Mitac_International_Corp" &&
                         (Build.MODEL == "Kiron RC9855W" || Build.MODEL == "Kiron RC9955W"))) {
                return KironCamera2DeviceSurfaceManager(
                    context, cameraManager, availableCameraIds)
            }

            return Camera2DeviceSurfaceManager(context, cameraManager, availableCameraIds)
        }
    }
}
