/*
 * Carries camera and microphone grants and a request callback; allGranted needs both.
 */
package com.zenvaren.twog.ui

data class MediaPermissionState(
    val cameraGranted: Boolean,
    val microphoneGranted: Boolean,
    val request: () -> Unit,
) {
    val allGranted: Boolean get() = cameraGranted && microphoneGranted
}
