/*
 * Lifecycle driven by hand, so cameras bound to it follow explicit start, stop and destroy calls.
 */
package io.gallero.sdk.ui.camera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** The container's own lifecycle. */
class CustomCameraLifecycleOwner : LifecycleOwner {
    /**
     * Begins at CREATED, so observers see no start until startCamera.
     */
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }

    override fun getLifecycle(): Lifecycle = registry
    fun startCamera() { registry.currentState = Lifecycle.State.RESUMED }
    fun stopCamera() { registry.currentState = Lifecycle.State.CREATED }
    fun destroyCamera() { registry.currentState = Lifecycle.State.DESTROYED }
}
