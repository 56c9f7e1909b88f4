/*
 * Aliases AudioManager mode constants under names the route code uses.
 */
package com.zenvaren.twog.network

import android.media.AudioManager

internal object CallAudioRouteModes {
    const val MODE_NORMAL = AudioManager.MODE_NORMAL
    const val MODE_IN_COMMUNICATION = AudioManager.MODE_IN_COMMUNICATION
}
