/*
 * Receives each preview frame that passes the rate limit and optional crop.
 */
package io.gallero.sdk.camera

import android.graphics.Bitmap

fun interface FrameHandler {
    fun handleFrame(frame: Bitmap)
}
