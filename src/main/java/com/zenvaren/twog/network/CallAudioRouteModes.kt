package com.zenvaren.twog.network

/**
 * Mode values given to setMode; MODE_NORMAL is the saved mode if close runs before apply.
 */
internal object CallAudioRouteModes {
    const val MODE_NORMAL = 0
    const val MODE_IN_COMMUNICATION = 2
}
