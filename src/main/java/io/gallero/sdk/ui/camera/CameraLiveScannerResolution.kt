/*
 * Target analysis frame sizes in pixels for the CameraX live scanner.
 */
package io.gallero.sdk.ui.camera

enum class CameraLiveScannerResolution(val width: Int, val height: Int) {
    HD(1280, 720),
    FULL_HD(1920, 1080)
}
