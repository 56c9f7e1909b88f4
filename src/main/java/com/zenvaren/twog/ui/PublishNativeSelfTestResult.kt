/*
 * Runs the native self tests and stores their result string in the view model state, or FAIL:
 * followed by the described error if the call throws.
 */
package com.zenvaren.twog.ui

import com.zenvaren.twog.core.NativeCore
import kotlinx.coroutines.flow.update

suspend fun CallViewModel.publishNativeSelfTestResult() {
    val result =
        runCatching { NativeCore.nativeRunSelfTests() }
            .getOrElse { failure -> "FAIL:${failure.describeForUi()}" }
    mutableState.update { current -> current.copy(nativeSelfTests = result) }
}
