/*
 * Holds a single FoundationUiState flow for the screens, seeded at construction from the identity
 * vault's stored metadata and from one private preferences file that keeps contacts, airplane mode
 * and video zoom. Construction starts a native-core probe, an identity-vault self-check and a
 * mirror of the shared call state. Account setup runs request code, then verify the OTP, then
 * commit the pending identity, and the flow stage moves from EMAIL to OTP to COMPLETE. The debug
 * loopback and presence tests keep their current diagnostic or session in lock-guarded fields, and
 * every callback compares by reference so a replaced run cannot write state. Real calls are handed
 * to CallForegroundService, and the trailing Throwable extensions turn failures into user-facing
 * strings.
 */
package com.zenvaren.twog.ui

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaren.twog.BuildConfig
import com.zenvaren.twog.account.AccountApiClient
import com.zenvaren.twog.account.AccountApiException
import com.zenvaren.twog.account.AccountIdentityMetadata
import com.zenvaren.twog.account.AccountMode
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.account.IdentityVaultException
import com.zenvaren.twog.call.AirplaneModePolicy
import com.zenvaren.twog.call.AuthenticatedCallPhase
import com.zenvaren.twog.call.AuthenticatedCallUiState
import com.zenvaren.twog.call.CallForegroundService
import com.zenvaren.twog.call.CallRuntime
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.FIXED_CALL_VIDEO_FPS
import com.zenvaren.twog.core.MicrophoneMode
import com.zenvaren.twog.core.NativeCore
import com.zenvaren.twog.network.AuthenticatedRelayRegistration
import com.zenvaren.twog.network.AuthenticatedRelaySession
import com.zenvaren.twog.network.AuthenticatedRelaySessionEvent
import com.zenvaren.twog.network.DebugLoopbackProgress
import com.zenvaren.twog.network.DebugNetworkLoopbackDiagnostic
import com.zenvaren.twog.network.DebugNetworkLoopbackException
import com.zenvaren.twog.network.RelayRegistrationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background work runs in viewModelScope. The volatile cleared flag, set in onCleared, stops later
 * entry points from starting new tests or persisting settings.
 */
class CallViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private because helpers such as publishRelayIdentityResult receive this
     * view model as a parameter.
     */
    internal val identityVault = IdentityVault(application)
    /**
     * runCatching keeps a keystore failure from throwing out of construction. The captured failure
     * both fills identityError in the initial state and makes initializeIdentityVault skip the
     * self-check.
     */
    private val initialIdentity = runCatching { identityVault.readMetadata() }
    private val accountApi = AccountApiClient(BuildConfig.ACCOUNT_API_BASE_URL)
    internal val relayRegistration = AuthenticatedRelayRegistration()
    /**
     * Property initializers run top to bottom, so this must stay above mutableState, whose
     * initializer calls loadContacts and reads the persisted settings.
     */
    private val addressBookPreferences = application.getSharedPreferences("h2g_address_book", Context.MODE_PRIVATE)

    /**
     * withIdentity runs first because it resets the relay, loopback and presence sub-states. The
     * copy then lays the persisted airplane mode, zoom and contacts over that result. The zoom is
     * clamped again on read, so a stored out-of-range value cannot reach the UI.
     */
    internal val mutableState = MutableStateFlow(
        FoundationUiState()
            .withIdentity(initialIdentity.getOrNull())
            .copy(
                airplaneMode = addressBookPreferences.getBoolean(AIRPLANE_MODE_KEY, false),
                videoZoomFraction = videoZoomFractionClamped(
                    addressBookPreferences.getFloat(VIDEO_ZOOM_FRACTION_KEY, 1f)),
                identityError = initialIdentity.exceptionOrNull()?.safeIdentityMessage(),
                contacts = loadContacts(),
            ),
    )
    val state: StateFlow<FoundationUiState> = mutableState.asStateFlow()
    /**
     * Exposed straight from CallRuntime rather than copied, so every holder of this view model
     * sees the same call phase.
     */
    val callState: StateFlow<AuthenticatedCallUiState> = CallRuntime.state
    val loopbackSurfaceRenderer: LatestFrameSurfaceRenderer = CallRuntime.surfaceRenderer
    val selfViewRenderer: LatestFrameSurfaceRenderer = CallRuntime.selfViewRenderer
    /**
     * Guards only the reference swap. Callers copy the reference out under the lock and call
     * cancel or setMicrophoneButtonPressed outside it.
     */
    internal val diagnosticLock = Any()
    internal var activeLoopbackDiagnostic: DebugNetworkLoopbackDiagnostic? = null
    /**
     * Same pattern as diagnosticLock. Sessions are compared with === so an old session's events
     * and countdown stop mattering once it is replaced or cleared.
     */
    internal val presenceLock = Any()
    internal var activePresenceSession: AuthenticatedRelaySession? = null
    /**
     * Written on the main thread in onCleared and read from Dispatchers.Default and IO coroutines,
     * hence volatile.
     */
    @Volatile
    private var cleared = false

    /**
     * All three launch coroutines or update mutableState, so they need the fields above to be
     * initialized already.
     */
    init {
        initializeNativeCore()
        initializeIdentityVault()
        observeCallSurfaceTeardown()
    }

    private fun observeCallSurfaceTeardown() {
        // Mirrors whether an authenticated call is running into the UI state.
        viewModelScope.launch {
            // Any phase other than STOPPED counts as an active call. For example, a ringing or
            // connecting phase already sets authenticatedCallActive to true.
            callState.collect { value ->
                mutableState.update {
                    it.copy(authenticatedCallActive = value.phase != AuthenticatedCallPhase.STOPPED)
                }
            }
        }
        // A second, independent collection of the same flow. Its behaviour is defined by the
        // collector object it is given.
        viewModelScope.launch { callState.collect(ObserveCallSurfaceTeardownCollector(this@CallViewModel)) }
    }

    private fun initializeNativeCore() {
        viewModelScope.launch(Dispatchers.Default) {
            // Calling nativeVersion doubles as the readiness probe: a thrown error, such as a
            // library that fails to load, takes the failure branch below.
            runCatching { NativeCore.nativeVersion() }
                .onSuccess { version ->
                    if (!cleared) {
                        mutableState.update {
                            it.copy(
                                nativeReady = true,
                                nativeLabel = version,
                                nativeError = null,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        // nativeSelfTests is reset to "NOT RUN" so that no earlier self-test
                        // result stays visible next to a failed core.
                        it.copy(
                            nativeReady = false,
                            nativeLabel = "core unavailable",
                            nativeSelfTests = "NOT RUN",
                            nativeError = error.describeForUi(),
                        )
                    }
                }
        }
    }

    private fun initializeIdentityVault() {
        // When the constructor-time metadata read failed, identityError already holds its message.
        // This branch only sets the status and launches no self-check.
        if (initialIdentity.isFailure) {
            mutableState.update {
                it.copy(
                    identityVaultReady = false,
                    identityStatus = "Android Keystore identity unavailable",
                )
            }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The self-check report string becomes the status text, and a success also clears any
            // earlier identityError.
            runCatching { identityVault.selfCheck() }
                .onSuccess { report ->
                    mutableState.update {
                        it.copy(identityVaultReady = true, identityStatus = report, identityError = null)
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            identityVaultReady = false,
                            identityStatus = "Android Keystore identity unavailable",
                            identityError = error.safeIdentityMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Presence is stopped first because the identity it authenticates with may be replaced by the
     * flow. This happens even when the method then returns early.
     */
    fun ensureAccountFlow(recovery: Boolean) {
        stopDebugPresenceTest("Presence stopped before account identity setup.")
        val mode = if (recovery) AccountMode.RECOVER else AccountMode.REGISTER
        // Re-entering the same mode keeps the current flow, so a user who is already in the OTP
        // stage does not lose the request id.
        if (mutableState.value.accountFlow.mode == mode) return
        mutableState.update { it.copy(accountFlow = AccountFlowUiState(mode = mode)) }
        // Switching mode drops any pending key material in the background. The state change above
        // does not wait for it.
        viewModelScope.launch(Dispatchers.IO) { identityVault.clearPending() }
    }

    fun requestAccountCode(email: String, recovery: Boolean) {
        val mode = if (recovery) AccountMode.RECOVER else AccountMode.REGISTER
        val current = mutableState.value
        // Ignores repeat taps while a request is in flight.
        if (current.accountFlow.busy) return
        // The error is written onto the existing flow with only the mode and message changed, so
        // the rest of the flow is kept.
        if (!current.nativeReady || !current.identityVaultReady) {
            mutableState.update {
                it.copy(accountFlow = it.accountFlow.copy(
                    mode = mode,
                    errorMessage = "Secure device identity storage is not ready.",
                ))
            }
            return
        }
        // A fresh AccountFlowUiState discards any earlier requestId, expiry and error before the
        // new request starts.
        mutableState.update {
            it.copy(accountFlow = AccountFlowUiState(
                mode = mode,
                stage = AccountFlowStage.EMAIL,
                busy = true,
                statusMessage = "Contacting the secure account service…",
            ))
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The old pending identity is cleared before a new code is requested. The key for
                // this request is created later, in verifyAccountCode.
                identityVault.clearPending()
                accountApi.requestVerification(email, mode)
            }.onSuccess { receipt ->
                mutableState.update {
                    // The requestId stored here is what verifyAccountCode requires. Without it,
                    // the guard in that method rejects the OTP.
                    it.copy(accountFlow = AccountFlowUiState(
                        mode = mode,
                        stage = AccountFlowStage.OTP,
                        requestId = receipt.requestId,
                        expiresInSeconds = receipt.expiresInSeconds,
                        statusMessage = "Verification email sent. Enter the six-digit code below.",
                    ))
                }
            }.onFailure { error ->
                mutableState.update {
                    // On failure the flow returns to the EMAIL stage with only mode, stage and
                    // message set, and any requestId is dropped.
                    it.copy(accountFlow = AccountFlowUiState(
                        mode = mode,
                        stage = AccountFlowStage.EMAIL,
                        errorMessage = error.safeAccountMessage(),
                    ))
                }
            }
        }
    }

    fun verifyAccountCode(otp: String, recovery: Boolean) {
        // Presence stops before verification because a successful commit replaces the identity the
        // session authenticated with.
        stopDebugPresenceTest("Presence stopped before replacing the device identity.")
        val mode = if (recovery) AccountMode.RECOVER else AccountMode.REGISTER
        val flow = mutableState.value.accountFlow
        val requestId = flow.requestId
        // Proceeds only for a non-busy flow in the same mode, at the OTP stage, with a requestId.
        // For example, a second tap during verification sees busy = true and returns.
        if (flow.busy || flow.mode != mode || flow.stage != AccountFlowStage.OTP || requestId == null) return
        // Copies the flow captured above rather than the one inside the update lambda. The failure
        // branch reuses that same snapshot.
        mutableState.update {
            it.copy(accountFlow = flow.copy(
                busy = true,
                errorMessage = null,
                statusMessage = "Verifying and protecting the device identity…",
            ))
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The pending key is looked up by mode and requestId, and its public key is what
                // the server binds to the account.
                val pending = identityVault.getOrCreatePending(mode, requestId)
                val verified = accountApi.verify(
                    requestId = requestId,
                    otp = otp,
                    publicKeyHex = pending.publicKeyHex,
                    mode = mode,
                )
                // Reached only when verify returns. If verify throws, nothing is committed and the
                // pending identity is not promoted. The returned metadata feeds withIdentity.
                identityVault.commitPending(
                    mode = mode,
                    requestId = requestId,
                    userCode = verified.userCode,
                    deviceId = verified.deviceId,
                    identityEpoch = verified.identityEpoch,
                )
            }.onSuccess { metadata ->
                mutableState.update {
                    // withIdentity also resets relay verification and both debug tests, because
                    // they referred to the previous identity.
                    it.withIdentity(metadata).copy(accountFlow = AccountFlowUiState(
                        mode = mode,
                        stage = AccountFlowStage.COMPLETE,
                        statusMessage = if (mode == AccountMode.RECOVER) {
                            "Account recovered. The previous device identity was revoked."
                        } else {
                            "Account created. Your immutable user code is ready."
                        },
                    ))
                }
                // Presence starts only when the airplane-mode policy allows it for the current
                // setting.
                if (AirplaneModePolicy.shouldStartPresence(mutableState.value.airplaneMode)) {
                    CallForegroundService.startPresence(getApplication())
                }
            }.onFailure { error ->
                mutableState.update {
                    // Restores the pre-verify snapshot, keeping the OTP stage and requestId, so
                    // the user can retype the code without requesting a new one.
                    it.copy(accountFlow = flow.copy(
                        busy = false,
                        statusMessage = null,
                        errorMessage = error.safeAccountMessage(),
                    ))
                }
            }
        }
    }

    /**
     * Unlike ensureAccountFlow, this resets the flow even when the mode is unchanged, and it does
     * not stop presence.
     */
    fun restartAccountFlow(recovery: Boolean) {
        val mode = if (recovery) AccountMode.RECOVER else AccountMode.REGISTER
        mutableState.update { it.copy(accountFlow = AccountFlowUiState(mode = mode)) }
        viewModelScope.launch(Dispatchers.IO) { identityVault.clearPending() }
    }

    /**
     * Returns the flow to its default state and discards pending key material in the background.
     */
    fun cancelAccountFlow() {
        mutableState.update { it.copy(accountFlow = AccountFlowUiState()) }
        viewModelScope.launch(Dispatchers.IO) { identityVault.clearPending() }
    }

    fun runNativeSelfTest() {
        viewModelScope.launch(Dispatchers.Default) { publishNativeSelfTestResult() }
    }

    fun verifyRelayIdentity() {
        // The URI is read and trimmed on the caller's thread, so edits made after the tap do not
        // affect the running check.
        val relayUri = mutableState.value.relayUri.trim()
        viewModelScope.launch(Dispatchers.IO) { publishRelayIdentityResult(this@CallViewModel, relayUri) }
    }

    /**
     * A running loopback test is stopped on a network change rather than carried over. The
     * presence session is asked to reconnect, which is how its Reconnecting event can report a
     * network transition.
     */
    fun onNetworkChanged() {
        if (mutableState.value.debugLoopback.running) {
            stopDebugNetworkLoopback()
        }
        synchronized(presenceLock) {
            // Only the reference read happens under the lock. requestReconnect runs after the lock
            // is released.
            activePresenceSession
        }?.requestReconnect()
    }

    fun setRelayUri(value: String) = mutableState.update { it.copy(relayUri = value) }

    fun setDebugVideoTransmitFps(fps: Int) {
        // Values outside the fixed frame-rate set are ignored outright.
        if (fps !in FIXED_CALL_VIDEO_FPS) return
        mutableState.update { current ->
            if (current.debugLoopback.running || !current.debugLoopback.mediaMode.hasVideo) {
                current
            } else {
                current.copy(
                    debugLoopback = current.debugLoopback.copy(
                        videoTransmitFps = fps,
                        running = false,
                        statusMessage =
                            "Ready for ${current.debugLoopback.mediaMode.label}/$fps-fps video-only self-test",
                        errorMessage = null,
                    ),
                )
            }
        }
    }

    /**
     * Ignored while the loopback runs, so the config cannot change under an active test.
     */
    fun setDebugMediaMode(mode: CallMediaMode) {
        mutableState.update { current ->
            if (current.debugLoopback.running) {
                current
            } else {
                current.copy(
                    debugLoopback = current.debugLoopback.copy(
                        mediaMode = mode,
                        running = false,
                        statusMessage = if (mode.hasVideo) {
                            "Ready for ${mode.label}/${current.debugLoopback.videoTransmitFps}-fps video-only self-test"
                        } else {
                            "Only Audio configured; no video self-test is available"
                        },
                        errorMessage = null,
                        microphoneMode = when {
                            // Modes that need hold-to-talk force it on. Leaving such a mode resets
                            // the microphone to OPEN rather than keeping the forced value. For
                            // example, going from a hold-to-talk mode to a plain mode yields OPEN,
                            // while moving between two plain modes keeps the user's choice.
                            mode.requiresHoldToTalk -> MicrophoneMode.HOLD_TO_TALK
                            current.debugLoopback.mediaMode.requiresHoldToTalk ->
                                MicrophoneMode.OPEN
                            else -> current.debugLoopback.microphoneMode
                        },
                    ),
                )
            }
        }
    }

    /**
     * The choice is locked while a test runs or while the media mode dictates hold-to-talk.
     */
    fun setDebugMicrophoneMode(mode: MicrophoneMode) {
        mutableState.update { current ->
            if (current.debugLoopback.running
                || current.debugLoopback.mediaMode.requiresHoldToTalk
            ) {
                current
            } else {
                current.copy(
                    debugLoopback = current.debugLoopback.copy(
                        microphoneMode = mode,
                        running = false,
                        statusMessage = "Ready with ${mode.label.lowercase()}",
                        errorMessage = null,
                    ),
                )
            }
        }
    }

    fun setDebugMicrophoneButtonPressed(pressed: Boolean) {
        // No-op when no diagnostic is registered.
        synchronized(diagnosticLock) { activeLoopbackDiagnostic }?.setMicrophoneButtonPressed(pressed)
    }

    fun runDebugNetworkLoopback() {
        val current = mutableState.value
        // cleared is checked so that no test starts after onCleared. The running flag blocks a
        // second concurrent run.
        if (cleared || current.debugLoopback.running) return
        val media = current.debugLoopback
        val diagnostic = DebugNetworkLoopbackDiagnostic(getApplication(), loopbackSurfaceRenderer, selfViewRenderer)
        // Registered before the state says running, so progress callbacks from this diagnostic
        // pass isActiveDiagnostic from their first report.
        synchronized(diagnosticLock) { activeLoopbackDiagnostic = diagnostic }
        mutableState.update {
            it.copy(debugLoopback = it.debugLoopback.copy(
                running = true,
                statusMessage = "Pairing the relay loopback routes…",
                errorMessage = null,
            ))
        }
        // The work is built on the caller's thread from the snapshot taken above, then only
        // executed on IO.
        val work = runDebugNetworkLoopbackTest(
            diagnostic = diagnostic,
            relayUri = current.relayUri.trim(),
            config = media.callMediaConfig(),
            videoTransmitFps = media.videoTransmitFps,
        )
        viewModelScope.launch(Dispatchers.IO) { work() }
    }

    fun stopDebugNetworkLoopback() {
        // Releases push-to-talk before cancelling, so the microphone is not left open while the
        // diagnostic shuts down.
        setDebugMicrophoneButtonPressed(false)
        synchronized(diagnosticLock) { activeLoopbackDiagnostic }?.cancel()
        // running is left true here, and only the status text changes.
        mutableState.update { current ->
            if (!current.debugLoopback.running) current
            else current.copy(debugLoopback = current.debugLoopback.copy(
                statusMessage = "Stopping network loopback…",
                microphonePushToTalkOpen = false,
            ))
        }
    }

    fun startDebugPresenceTest() {
        val current = mutableState.value
        // Same guard as the loopback: nothing starts after onCleared or while a presence test
        // runs.
        if (cleared || current.debugPresence.running) return
        mutableState.update {
            it.copy(debugPresence = DebugPresenceUiState(running = true, statusMessage = "Starting persistent presence…"))
        }
        // The session builder receives the trimmed URI from the snapshot, and its work runs on IO.
        val work = startDebugPresenceSession(current.relayUri.trim())
        viewModelScope.launch(Dispatchers.IO) { work() }
    }

    fun stopDebugPresenceTest() {
        stopDebugPresenceTest("Persistent presence test stopped.")
    }

    private fun stopDebugPresenceTest(reason: String) {
        // The session is taken and cleared in one locked step, so the countdown and event handlers
        // see it as inactive from here on.
        val session = synchronized(presenceLock) {
            activePresenceSession.also { activePresenceSession = null }
        }
        // Returns with no state change when there is neither a session nor a running flag to
        // clear.
        if (session == null && !mutableState.value.debugPresence.running) return
        session?.stop()
        mutableState.update {
            it.copy(debugPresence = it.debugPresence.copy(
                running = false,
                passed = false,
                statusMessage = reason,
            ))
        }
    }

    internal fun startPresenceCountdown(session: AuthenticatedRelaySession) {
        viewModelScope.launch {
            // Uses elapsedRealtime, so changes to the wall clock do not stretch or shorten the
            // 90-second window.
            val deadline = SystemClock.elapsedRealtime() + PRESENCE_TEST_DURATION_MS
            // The loop ends early once the session is stopped or replaced.
            while (isActivePresenceSession(session)) {
                val remainingMs = deadline - SystemClock.elapsedRealtime()
                if (remainingMs <= 0L) break
                // Rounds up to whole seconds. For example, 1001 ms left gives (1001 + 999) / 1000
                // = 2, 1000 ms gives 1, and 1 ms gives 1, so the display reaches 0 only at the
                // end.
                val seconds = ((remainingMs + 999) / 1_000).toInt()
                mutableState.update { current ->
                    if (!isActivePresenceSession(session)) current else current.copy(
                        debugPresence = current.debugPresence.copy(
                            remainingSeconds = seconds,
                        ),
                    )
                }
                // Four ticks per second keep the rounded countdown from skipping a displayed
                // second.
                delay(250)
            }
            // A session that was replaced or stopped during the window leaves the state to whoever
            // replaced it.
            if (!isActivePresenceSession(session)) return@launch

            val current = mutableState.value.debugPresence
            // Passing needs at least MIN_PRESENCE_REFRESHES refreshes, at least one reconnect, and
            // a reconnect whose reason was a network change. For example, 3 refreshes and 1
            // reconnect without a network transition fail.
            val passed = current.successfulRefreshes >= MIN_PRESENCE_REFRESHES &&
                current.networkTransitionSeen &&
                current.reconnects >= 1
            // Cleared only if still current, so that a session started concurrently is not
            // dropped.
            synchronized(presenceLock) {
                if (activePresenceSession === session) activePresenceSession = null
            }
            session.stop()
            mutableState.update {
                it.copy(debugPresence = it.debugPresence.copy(
                    running = false,
                    remainingSeconds = 0,
                    passed = passed,
                    statusMessage = if (passed) {
                        "Persistent authenticated presence passed"
                    } else {
                        "Presence test finished without all acceptance evidence"
                    },
                    errorMessage = if (passed) {
                        null
                    } else {
                        "Run again: keep the screen open, obtain at least three refreshes, and switch between Wi-Fi and mobile data once."
                    },
                ))
            }
        }
    }

    internal fun handlePresenceEvent(
        session: AuthenticatedRelaySession,
        event: AuthenticatedRelaySessionEvent,
    ) {
        // Events from any session other than the current one are discarded.
        if (!isActivePresenceSession(session)) return
        when (event) {
            is AuthenticatedRelaySessionEvent.Connecting -> mutableState.update {
                it.copy(debugPresence = it.debugPresence.copy(
                    statusMessage = if (event.reconnect) "Reconnecting and authenticating on the active network…" else "Requesting a nonce-bound relay challenge…",
                    errorMessage = null,
                ))
            }
            is AuthenticatedRelaySessionEvent.Authenticated -> mutableState.update {
                it.copy(debugPresence = it.debugPresence.copy(
                    successfulRegistrations = event.successfulRegistrations,
                    successfulRefreshes = event.refreshes,
                    reconnects = event.reconnects,
                    identityEpoch = event.identityEpoch,
                    localPort = event.localPort,
                    statusMessage = if (event.refreshes == 0) {
                        "Authenticated presence is active"
                    } else {
                        "Refresh ${event.refreshes} accepted on the same owned socket"
                    },
                    errorMessage = null,
                ))
            }
            is AuthenticatedRelaySessionEvent.Reconnecting -> mutableState.update {
                // networkTransitionSeen stays true once set, and only a reason of exactly
                // "network_changed" sets it.
                it.copy(debugPresence = it.debugPresence.copy(
                    reconnects = event.reconnects,
                    networkTransitionSeen = it.debugPresence.networkTransitionSeen || event.reason == "network_changed",
                    localPort = null,
                    statusMessage = "Reconnecting (${event.reason}) after ${event.delayMs} ms…",
                ))
            }
            is AuthenticatedRelaySessionEvent.Signal -> mutableState.update {
                it.copy(debugPresence = it.debugPresence.copy(
                    statusMessage = "Authenticated presence active; signaling was demultiplexed",
                ))
            }
            is AuthenticatedRelaySessionEvent.Failed -> {
                // On failure the reference is dropped, which also ends the countdown loop without
                // it writing a pass or fail verdict.
                synchronized(presenceLock) {
                    if (activePresenceSession === session) activePresenceSession = null
                }
                mutableState.update {
                    it.copy(debugPresence = it.debugPresence.copy(
                        running = false,
                        passed = false,
                        statusMessage = if (event.recoveryRequired) "Account recovery is required; local identity preserved" else "Persistent presence failed",
                        errorMessage = event.message,
                    ))
                }
            }
            // A Stopped event changes nothing, because the stop paths already updated the state.
            AuthenticatedRelaySessionEvent.Stopped -> Unit
        }
    }

    private fun isActivePresenceSession(session: AuthenticatedRelaySession): Boolean =
        synchronized(presenceLock) { activePresenceSession === session }

    internal fun updateLoopbackProgress(
        diagnostic: DebugNetworkLoopbackDiagnostic,
        progress: DebugLoopbackProgress,
    ) {
        // Progress from a cancelled or replaced diagnostic is ignored, so a late report cannot
        // revive an old run.
        if (!isActiveDiagnostic(diagnostic)) return
        // Every counter is overwritten with the latest snapshot rather than accumulated, and
        // running is forced back to true while reports keep arriving.
        mutableState.update { current ->
            current.copy(
                debugLoopback = current.debugLoopback.copy(
                    running = true,
                    statusMessage = "Running until Stop: ${current.debugLoopback.mediaMode.label}/" +
                        "${progress.videoTransmitFps}-fps video only…",
                    imageFramesSent = progress.imageFramesSent,
                    imageFramesReceived = progress.imageFramesReceived,
                    videoPacketsSent = progress.videoPacketsSent,
                    videoPacketsReceived = progress.videoPacketsReceived,
                    receivedIntraFrames = progress.receivedIntraFrames,
                    receivedDeltaFrames = progress.receivedDeltaFrames,
                    receivedSkipFrames = progress.receivedSkipFrames,
                    videoInvalidDatagramsOrAuthFramesDropped =
                        progress.videoInvalidDatagramsOrAuthFramesDropped,
                    videoExpiredOrCapacityAssembliesDropped =
                        progress.videoExpiredOrCapacityAssembliesDropped,
                    videoDecodedFramesRejected = progress.videoDecodedFramesRejected,
                    videoIntraReferenceUpdates = progress.videoIntraReferenceUpdates,
                    latestVideoFrameAgeMs = progress.latestVideoFrameAgeMs,
                    maxVideoFrameAgeMs = progress.maxVideoFrameAgeMs,
                    audioPacketsSent = progress.audioPacketsSent,
                    audioPacketsReceived = progress.audioPacketsReceived,
                    audioPacketsPlayed = progress.audioPacketsPlayed,
                    audioLateOrDuplicatePackets = progress.audioLateOrDuplicatePackets,
                    audioReorderedPackets = progress.audioReorderedPackets,
                    audioConcealedFrames = progress.audioConcealedFrames,
                    audioJitterDrops = progress.audioJitterDrops,
                    audioSenderLiveEdgeDrops = progress.audioSenderLiveEdgeDrops,
                    audioSendQueueDepthFrames = progress.audioSendQueueDepthFrames,
                    maxAudioSendQueueDepthFrames = progress.maxAudioSendQueueDepthFrames,
                    oldestAudioSendAgeMs = progress.oldestAudioSendAgeMs,
                    latestAudioSendBlockMs = progress.latestAudioSendBlockMs,
                    maxAudioSendBlockMs = progress.maxAudioSendBlockMs,
                    latestAudioNetworkAgeMs = progress.latestAudioNetworkAgeMs,
                    maxAudioNetworkAgeMs = progress.maxAudioNetworkAgeMs,
                    audioJitterResyncs = progress.audioJitterResyncs,
                    audioJitterDepthFrames = progress.audioJitterDepthFrames,
                    audioTrackUnderruns = progress.audioTrackUnderruns,
                    audioDatagramsSent = progress.audioDatagramsSent,
                    audioDatagramsReceived = progress.audioDatagramsReceived,
                    microphonePushToTalkOpen = progress.microphonePushToTalkOpen,
                    microphoneFramesBlocked = progress.microphoneFramesBlocked,
                    videoTransmitFps = progress.videoTransmitFps,
                    microphonePeakPercent = progress.microphonePeakPercent,
                    microphoneEchoControl = progress.microphoneEchoControl,
                    averageRoundTripMs = progress.averageRoundTripMs,
                    returnedBytes = progress.returnedBytes,
                    sentWireBytes = progress.sentWireBytes,
                    returnedWireBytes = progress.returnedWireBytes,
                ),
            )
        }
    }

    internal fun isActiveDiagnostic(diagnostic: DebugNetworkLoopbackDiagnostic): Boolean =
        synchronized(diagnosticLock) { activeLoopbackDiagnostic === diagnostic }

    fun setPeerUserCode(value: String) = mutableState.update {
        // Uppercased as typed, without trimming. Full validation happens in saveContact and
        // stageCallTo.
        it.copy(peerUserCode = value.uppercase(), contactError = null)
    }

    fun saveContact(name: String, rawUserCode: String) {
        val trimmedName = name.trim()
        val userCode = rawUserCode.trim().uppercase()
        // Checks run in order and only the first failure is shown. For example, " h2g-abcd-2345 "
        // normalizes to "H2G-ABCD-2345" and passes, while a 49-character name fails before the
        // code is checked.
        val error = when {
            trimmedName.isBlank() -> "Enter a contact name."
            trimmedName.length > 48 -> "Contact names may contain at most 48 characters."
            !USER_CODE.matches(userCode) -> "Enter a valid H2G user code."
            else -> null
        }
        if (error != null) {
            mutableState.update { it.copy(contactError = error) }
            return
        }
        // Acts as an upsert: any contact with the same code is replaced, so renaming keeps one
        // entry per code.
        val contacts = (mutableState.value.contacts.filterNot { it.userCode == userCode } +
            H2gContact(trimmedName, userCode))
            .sortedWith(ContactByNameComparator())
        // Persisted before the state update, and the same list instance is used for both.
        persistContacts(contacts)
        mutableState.update {
            it.copy(contacts = contacts, contactError = null, peerUserCode = userCode)
        }
    }

    fun removeContact(userCode: String) {
        // Matches the code exactly, without trimming or uppercasing, so callers pass a stored
        // contact's code.
        val contacts = mutableState.value.contacts.filterNot { it.userCode == userCode }
        persistContacts(contacts)
        mutableState.update { it.copy(contacts = contacts, contactError = null) }
    }

    fun stageCallTo(rawUserCode: String) {
        val userCode = rawUserCode.trim().uppercase()
        // Checks run in a fixed order: format, then account, then airplane mode. The first two
        // report through contactError and the last through callError.
        if (!USER_CODE.matches(userCode)) {
            mutableState.update { it.copy(contactError = "Enter a valid H2G user code.") }
            return
        }
        if (mutableState.value.assignedUserCode == null) {
            mutableState.update {
                it.copy(contactError = "Create or recover an account before calling.")
            }
            return
        }
        if (mutableState.value.airplaneMode) {
            mutableState.update {
                it.copy(callError = "Turn airplane mode off in Configuration before calling.")
            }
            return
        }
        // Calls reuse the media, frame-rate and microphone settings chosen on the debug loopback
        // screen.
        val mediaConfig = mutableState.value.debugLoopback.callMediaConfig()
        mutableState.update { it.copy(peerUserCode = userCode, contactError = null, callError = null) }
        // The call itself runs in the foreground service. This view model only records the peer
        // and clears errors.
        CallForegroundService.placeCall(getApplication(), userCode, mediaConfig)
    }

    fun acceptIncomingCall() = CallForegroundService.accept(getApplication())

    fun declineIncomingCall() = CallForegroundService.decline(getApplication())

    fun hangUpAuthenticatedCall() = CallForegroundService.hangup(getApplication())

    fun setCallMicrophoneButtonPressed(pressed: Boolean) =
        CallForegroundService.setPushToTalk(getApplication(), pressed)

    fun setAirplaneMode(enabled: Boolean) {
        // Skips unchanged values, so the side effects below run only on a real toggle.
        if (cleared || mutableState.value.airplaneMode == enabled) return
        addressBookPreferences.edit().putBoolean(AIRPLANE_MODE_KEY, enabled).apply()
        mutableState.update { it.copy(airplaneMode = enabled) }
        // Turning airplane mode on stops the loopback, the presence test and any call that is not
        // STOPPED.
        if (enabled) {
            stopDebugNetworkLoopback()
            stopDebugPresenceTest()
            if (callState.value.phase != AuthenticatedCallPhase.STOPPED) {
                CallForegroundService.stop(getApplication())
            }
        } else if (AirplaneModePolicy.shouldStartPresence(enabled)) {
            CallForegroundService.startPresence(getApplication())
        }
    }

    fun isAirplaneModeEnabled(): Boolean = mutableState.value.airplaneMode

    fun setVideoZoomFraction(fraction: Float) {
        if (cleared) return
        val clamped = videoZoomFractionClamped(fraction)
        // The comparison uses the clamped value, so repeated out-of-range input does not rewrite
        // preferences.
        if (mutableState.value.videoZoomFraction == clamped) return
        addressBookPreferences.edit().putFloat(VIDEO_ZOOM_FRACTION_KEY, clamped).apply()
        mutableState.update { it.copy(videoZoomFraction = clamped) }
    }

    fun flipCallCamera() = CallForegroundService.flipCallCamera(getApplication())

    fun clearStagedCall() = mutableState.update {
        it.copy(callError = null)
    }

    /**
     * Any parse error, such as malformed JSON or a missing field, yields an empty list instead of
     * failing construction.
     */
    private fun loadContacts(): List<H2gContact> = runCatching {
        val array = JSONArray(addressBookPreferences.getString(CONTACTS_KEY, "[]"))
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val name = item.getString("name").trim()
                val userCode = item.getString("userCode").trim().uppercase()
                // Applies the same name and code rules as saveContact and silently drops entries
                // that fail them.
                if (name.isNotBlank() && name.length <= 48 && USER_CODE.matches(userCode)) {
                    add(H2gContact(name, userCode))
                }
            }
        }.distinctBy(H2gContact::userCode).sortedWith(ContactByNameComparator())
    }.getOrDefault(emptyList())

    /**
     * Rewrites the whole list each time. apply writes to disk asynchronously.
     */
    private fun persistContacts(contacts: List<H2gContact>) {
        val array = JSONArray()
        contacts.forEach { contact ->
            array.put(
                JSONObject()
                    .put("name", contact.name)
                    .put("userCode", contact.userCode),
            )
        }
        addressBookPreferences.edit().putString(CONTACTS_KEY, array.toString()).apply()
    }

    override fun onCleared() {
        // Cancels under the lock and nulls the reference, so any later callback fails the
        // isActiveDiagnostic check.
        synchronized(diagnosticLock) {
            activeLoopbackDiagnostic?.cancel()
            activeLoopbackDiagnostic = null
        }
        synchronized(presenceLock) { activePresenceSession?.stop(); activePresenceSession = null }
        // Set after the teardown above, so background work checking cleared sees it only once the
        // tests are stopped.
        cleared = true
        super.onCleared()
    }

    private companion object {
        val USER_CODE =
            Regex("^H2G-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}$")
        /**
         * The _v1 suffixes name the stored formats. loadContacts expects an array of objects with
         * name and userCode.
         */
        const val CONTACTS_KEY = "contacts_v1"
        const val AIRPLANE_MODE_KEY = "airplane_mode_v1"
        const val VIDEO_ZOOM_FRACTION_KEY = "video_zoom_fraction_v1"
        /**
         * 90 seconds.
         */
        const val PRESENCE_TEST_DURATION_MS = 90_000L
        const val MIN_PRESENCE_REFRESHES = 3
    }
}

/**
 * A null identity clears every identity field. Relay verification and both debug sub-states are
 * reset either way, because they belong to the previous identity.
 */
internal fun FoundationUiState.withIdentity(identity: AccountIdentityMetadata?): FoundationUiState =
    copy(
        assignedUserCode = identity?.userCode,
        deviceId = identity?.deviceId,
        identityEpoch = identity?.identityEpoch,
        publicKeyHex = identity?.publicKeyHex,
        relayIdentityVerified = false,
        relayIdentityEpoch = null,
        identityLifecycleStatus = "Relay identity not checked",
        relayIdentityError = null,
        debugLoopback = DebugLoopbackUiState(),
        debugPresence = DebugPresenceUiState(),
    )

/** The configured media mode, frame rate (video modes only) and microphone policy as a call offer. */
internal fun DebugLoopbackUiState.callMediaConfig(): CallMediaConfig =
    CallMediaConfig(mediaMode, videoTransmitFps.takeIf { mediaMode.hasVideo }, microphoneMode)

/**
 * Only vault messages are passed through. Any other error, or a vault error with a null message,
 * becomes the fixed generic text.
 */
internal fun Throwable.safeIdentityMessage(): String =
    (this as? IdentityVaultException)?.message
        ?: "Android Keystore identity storage failed."

/**
 * Account errors show their userMessage. Vault errors show their message, with a fallback when it
 * is null. Everything else gets a generic retry prompt.
 */
internal fun Throwable.safeAccountMessage(): String = when (this) {
    is AccountApiException -> userMessage
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    else -> "The account operation could not be completed. Try again."
}

/**
 * Like safeAccountMessage, but relay registration errors pass their own message through.
 */
internal fun Throwable.safeRelayMessage(): String = when (this) {
    is RelayRegistrationException -> message ?: "Authenticated relay verification failed."
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    else -> "Authenticated relay verification failed. Try again."
}

/**
 * The same pass-through rules as safeRelayMessage, with presence-specific fallback texts.
 */
internal fun Throwable.safePresenceMessage(): String = when (this) {
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    is RelayRegistrationException -> message ?: "Authenticated relay presence failed."
    else -> "Persistent authenticated presence could not start."
}

/**
 * Loopback, relay and vault errors pass their message through. Anything else gets the generic
 * video-only loopback text.
 */
internal fun Throwable.safeLoopbackMessage(): String = when (this) {
    is DebugNetworkLoopbackException -> message ?: "The network loopback test failed."
    is RelayRegistrationException -> message ?: "Authenticated relay verification failed."
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    else -> "The encrypted video-only loopback test failed."
}

/**
 * Unlike the safe* helpers, this exposes the exception class and message. For example, an
 * IllegalStateException with an empty message becomes "IllegalStateException: no details".
 */
internal fun Throwable.describeForUi(): String {
    val detail = message?.takeIf { it.isNotBlank() } ?: "no details"
    return "${this::class.java.simpleName}: $detail"
}
