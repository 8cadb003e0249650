/*
 * Selects which lens a camera view opens, front or back.
 */
package io.gallero.sdk.camera

enum class CameraModule {
    FRONT,
    BACK
}
