/*
 * Renders CallScreen on its own from a hand-built AuthenticatedCallUiState held in mutableStateOf,
 * clicks its buttons and checks which callbacks ran, in order. Writing state.value recomposes the
 * same tree, so one test walks from INCOMING_RINGING to ACTIVE.
 */
package com.zenvaren.twog.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.zenvaren.twog.call.AuthenticatedCallPhase
import com.zenvaren.twog.call.AuthenticatedCallUiState
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call screen's controls per phase, with the overlays of an active Extra2G call. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    /**
     * Runs at construction, before JUnit applies the compose rule, which then launches
     * ComponentActivity. Robolectric only resolves that launch once the package manager lists the
     * activity with a MAIN/LAUNCHER filter.
     */
    init {
        // The compose rule's host activity, which the app's manifest does not declare.
        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = ComponentName(app, ComponentActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(host)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            host,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun controlsFollowThePhase() {
        val state = mutableStateOf(
            AuthenticatedCallUiState(
                phase = AuthenticatedCallPhase.INCOMING_RINGING,
                peerUserCode = "H2G-ABCD-2345",
                offer = CallMediaConfig(CallMediaMode.EXTRA_2G, 3),
            ),
        )
        val clicks = ArrayList<String>()
        compose.setContent {
            // The scrollable column lets performScrollTo bring controls below the visible area
            // into view; that call fails on nodes with no scrollable parent.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                CallScreen(
                    state.value, 1f, LatestFrameSurfaceRenderer(), LatestFrameSurfaceRenderer(),
                    onAccept = { clicks += "accept" },
                    onDecline = { clicks += "decline" },
                    onHangUp = { clicks += "hang up" },
                    onPushToTalk = { clicks += "talk $it" },
                    onFlipCamera = { clicks += "flip" },
                    onZoomChange = {},
                )
            }
        }
        compose.onNodeWithText("Decline").assertExists()
        compose.onNodeWithText("Accept").performClick()
        // Only the phase changes here: Accept must disappear and ACTIVE controls such as Zoom must
        // appear.
        state.value = state.value.copy(phase = AuthenticatedCallPhase.ACTIVE)
        compose.onNodeWithText("Accept").assertDoesNotExist()
        compose.onNodeWithText("Zoom").assertExists()
        // One click is a press then a release, so onPushToTalk gets true and then false.
        compose.onNodeWithText("Hold to talk").performScrollTo().performClick()
        compose.onNodeWithText("Flip").performScrollTo().performClick()
        compose.onNodeWithText("Hang up").performScrollTo().performClick()
        // Decline was never clicked, so it must not appear in the list.
        assertEquals(listOf("accept", "talk true", "talk false", "flip", "hang up"), clicks)
    }
}
