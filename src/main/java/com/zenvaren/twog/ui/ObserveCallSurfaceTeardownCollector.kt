/*
 * Watches call UI states and clears renderers only when hasCall flips: starting a call clears the
 * self view, and ending one clears the loopback surface and the self view.
 */
package com.zenvaren.twog.ui

import com.zenvaren.twog.call.AuthenticatedCallUiState
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveCallSurfaceTeardownCollector(
    private val viewModel: CallViewModel,
) : FlowCollector<AuthenticatedCallUiState> {
    /**
     * Starts false, so a first state without a call clears nothing.
     */
    private var hadCall = false

    override suspend fun emit(value: AuthenticatedCallUiState) {
        if (value.hasCall != hadCall) {
            if (value.hasCall) viewModel.selfViewRenderer.clear() else {
                viewModel.loopbackSurfaceRenderer.clear()
                viewModel.selfViewRenderer.clear()
            }
            hadCall = value.hasCall
        }
    }
}
