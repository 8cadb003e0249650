/* Kiron RC9855W and RC9955W surface manager: nothing says how it differs, so it is Camera2's own. */
package androidx.camera.camera2.internal

import android.content.Context
import androidx.camera.core.impl.CameraDeviceSurfaceManager

/**
 * Every call is delegated to a Camera2DeviceSurfaceManager built from the same three arguments.
 */
class KironCamera2DeviceSurfaceManager(context: Context, cameraManager: Any?, availableCameraIds: Set<String>) :
    CameraDeviceSurfaceManager by Camera2DeviceSurfaceManager(context, cameraManager, availableCameraIds)
