/*
 * Device surface manager that GalleroCameraXConfigProvider picks on the Kiron RC9855W and RC9955W. Nothing in the
 * code says how it differs from Camera2's own, so it hands every call to a Camera2DeviceSurfaceManager.
 */
package androidx.camera.camera2.internal

import android.content.Context
import androidx.camera.core.impl.CameraDeviceSurfaceManager

class KironCamera2DeviceSurfaceManager(context: Context, cameraManager: Any?, availableCameraIds: Set<String>) :
    CameraDeviceSurfaceManager by Camera2DeviceSurfaceManager(context, cameraManager, availableCameraIds)
