/*
 * Requests arrive as intents built by the companion's send and are dispatched in onStartCommand.
 * Presence events come from a session thread, are posted to the main looper and pass through
 * onPresenceEvent and onSignal. Placing or accepting a call first makes an ephemeral key pair; the
 * relay's acceptance turns it into a call key, which startMedia hands to a media thread. Every way
 * out of a call goes through endCall. Every state write goes through moveTo, which also sets the
 * ringer from the stored phase.
 */
package com.zenvaren.twog.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.zenvaren.twog.BuildConfig
import com.zenvaren.twog.R
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallRole
import com.zenvaren.twog.core.EphemeralCallKeyPair
import com.zenvaren.twog.core.MediaRoutePlan
import com.zenvaren.twog.network.AuthenticatedRelaySession
import com.zenvaren.twog.network.AuthenticatedRelaySessionEvent
import com.zenvaren.twog.network.NetworkChangeMonitor
import com.zenvaren.twog.network.ProductionCallMediaSession
import com.zenvaren.twog.network.RelaySignalEvent
import com.zenvaren.twog.network.VaultRelayProofProvider

/**
 * Foreground service that keeps the device reachable: it owns the authenticated presence session
 * on the relay, the one call at a time (signalling, ringing, call key) and that call's media.
 * Every field is read and written on the main thread; the presence and media loops run on their
 * own threads and post back to it. Phases move only as [AuthenticatedCallTransitions] allows.
 */
class CallForegroundService : Service() {
    /**
     * Background threads post here, which keeps all field access on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Tags the reconnect-grace callback so that removeCallbacksAndMessages(graceToken) cancels
     * only that callback and leaves other posts, such as the delayed session stop, alone.
     */
    private val graceToken = Any()
    private lateinit var ringer: IncomingCallRinger
    private lateinit var networkMonitor: NetworkChangeMonitor
    /**
     * Compared by identity in every posted callback, so events from a replaced or stopped session
     * are ignored.
     */
    private var presence: AuthenticatedRelaySession? = null
    /**
     * Cleared on the first Connecting or Reconnecting event after an authentication, so later
     * events in the same outage arm no second grace timer.
     */
    private var authenticated = false
    /**
     * Uses elapsedRealtime, so time spent in deep sleep counts against the grace.
     */
    private var lastAuthenticatedMs = 0L
    /**
     * Made in placeCall or accept; closed and cleared once the call key is derived or the call
     * ends.
     */
    private var keyPair: EphemeralCallKeyPair? = null
    /**
     * Kept from the ringing signal because accept needs its call ID and offer wire, and
     * CallAccepted needs the caller's public key.
     */
    private var incoming: RelaySignalEvent.IncomingCall? = null
    private var media: ProductionCallMediaSession? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_phone_call)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Reachable for authenticated calls")
            .setOngoing(true)
            .build()
        // This is called in onCreate, before any onStartCommand, because a service started with
        // startForegroundService has to enter the foreground promptly.
        startForeground(
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
        )
        ringer = IncomingCallRinger(this)
        networkMonitor = NetworkChangeMonitor(this)
        // Any network change asks the current session, if there is one, to reconnect.
        networkMonitor.start { presence?.requestReconnect() }
    }

    /**
     * A sticky restart delivers a null intent, and ACTION_START_PRESENCE has no branch of its own,
     * so both fall through to the else branch and start presence.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLACE_CALL -> placeCall(
                intent.getStringExtra(EXTRA_USER_CODE).orEmpty(),
                CallMediaConfig.decode(intent.getStringExtra(EXTRA_OFFER).orEmpty()),
            )
            ACTION_ACCEPT -> accept()
            // Only a ringing call can be declined; a late tap during an active call does nothing.
            ACTION_DECLINE -> if (CallRuntime.state.value.phase == AuthenticatedCallPhase.INCOMING_RINGING) {
                hangup("Call declined.")
            }
            ACTION_HANGUP -> hangup("Call ended.")
            ACTION_PUSH_TO_TALK -> media?.setMicrophoneButtonPressed(intent.getBooleanExtra(EXTRA_PRESSED, false))
            ACTION_FLIP_CAMERA -> media?.flipCamera()
            // onDestroy runs shutDown again afterwards. That pass finds no call and no session, so
            // it only writes STOPPED again.
            ACTION_STOP -> {
                shutDown()
                stopSelf()
            }
            else -> startPresence()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Stopped first, so no network change can ask a session to reconnect while it is being
        // torn down.
        networkMonitor.stop()
        shutDown()
        super.onDestroy()
    }

    /** Starts presence once, while an identity exists and airplane mode is off. */
    private fun startPresence() {
        // placeCall relies on this being a no-op while a session exists, and on presence staying
        // null when a check below returns early.
        if (presence != null) return
        val airplaneMode = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(AIRPLANE_MODE_KEY, false)
        if (!AirplaneModePolicy.shouldStartPresence(airplaneMode)) {
            moveTo(AuthenticatedCallPhase.STOPPED, "Airplane mode is on; nobody can reach you.")
            return
        }
        val vault = IdentityVault(this)
        // An unreadable vault is treated as no identity.
        val identity = runCatching { vault.readMetadata() }.getOrNull()
        if (identity == null) {
            moveTo(AuthenticatedCallPhase.STOPPED, "Create or recover an account before calling.")
            return
        }
        val session = AuthenticatedRelaySession(BuildConfig.RELAY_UDP_URI, VaultRelayProofProvider(identity, vault))
        presence = session
        // During a call, such as after a failed session is replaced, the call's phase stays as it
        // is.
        if (!CallRuntime.state.value.hasCall) moveTo(AuthenticatedCallPhase.CONNECTING, "Connecting to the relay…")
        // run blocks this thread. Each event carries its session, so onPresenceEvent can drop it
        // once that session is no longer current.
        Thread({
            session.run { event -> mainHandler.post { onPresenceEvent(session, identity.userCode, event) } }
        }, "h2g-presence").start()
    }

    private fun onPresenceEvent(
        session: AuthenticatedRelaySession,
        userCode: String,
        event: AuthenticatedRelaySessionEvent,
    ) {
        if (session !== presence) return
        val state = CallRuntime.state.value
        when (event) {
            is AuthenticatedRelaySessionEvent.Connecting, is AuthenticatedRelaySessionEvent.Reconnecting -> {
                // A call keeps its reconnect grace, counted from the last authentication.
                if (authenticated && state.hasCall) {
                    // The time left is measured from the last authentication, so the longer ago
                    // that was, the less grace remains.
                    val graceMs = AuthenticatedPresenceRecovery.callReconnectGraceRemainingMs(
                        SystemClock.elapsedRealtime(),
                        lastAuthenticatedMs,
                    )
                    // The callback checks authenticated when it fires, and Authenticated also
                    // removes it by token, so a reconnect in time leaves the call running.
                    mainHandler.postAtTime({
                        if (!authenticated) hangup("The connection to the relay was lost.")
                    }, graceToken, SystemClock.uptimeMillis() + graceMs)
                }
                authenticated = false
                if (state.hasCall) {
                    // Only the status changes; the call keeps its phase while the session
                    // reconnects.
                    moveTo(state.phase, "Reconnecting to the relay; the call waits…")
                } else {
                    moveTo(AuthenticatedCallPhase.CONNECTING, "Connecting to the relay…")
                }
            }
            is AuthenticatedRelaySessionEvent.Authenticated -> {
                // Refreshed on every Authenticated event, even when already authenticated.
                lastAuthenticatedMs = SystemClock.elapsedRealtime()
                if (!authenticated) {
                    authenticated = true
                    mainHandler.removeCallbacksAndMessages(graceToken)
                    // After a reconnect the relay tells whether the call still exists.
                    if (state.hasCall) state.callId?.let(session::sendCallStatus)
                }
                // Only a device without a call moves from CONNECTING to AVAILABLE.
                if (state.phase == AuthenticatedCallPhase.CONNECTING) {
                    moveTo(AuthenticatedCallPhase.AVAILABLE, "Reachable as $userCode")
                }
            }
            is AuthenticatedRelaySessionEvent.Failed -> {
                // Cleared before startPresence; otherwise its guard would return at once and no
                // new session would start.
                presence = null
                authenticated = false
                when (AuthenticatedPresenceRecovery.actionFor(event.recoveryRequired)) {
                    AuthenticatedPresenceFailureAction.RESTART_FRESH_SESSION -> startPresence()
                    AuthenticatedPresenceFailureAction.PRESERVE_IDENTITY_AND_REQUIRE_ACCOUNT_RECOVERY -> {
                        val status = "Account recovery is required; the local identity is kept."
                        // presence is already null here, so hangup tells the relay nothing and
                        // only ends the call locally; the FAILED state then records the error.
                        hangup(status)
                        moveTo(AuthenticatedCallPhase.FAILED, status) { it.copy(error = event.message) }
                    }
                }
            }
            is AuthenticatedRelaySessionEvent.Signal -> onSignal(session, event.event)
            AuthenticatedRelaySessionEvent.Stopped -> Unit
        }
    }

    private fun onSignal(session: AuthenticatedRelaySession, signal: RelaySignalEvent) {
        val state = CallRuntime.state.value
        // An outgoing call the relay has not named yet is never current, so signals bound to an ID
        // are ignored for it.
        fun current(callId: String) = state.hasCall && state.callId == callId
        when (signal) {
            is RelaySignalEvent.IncomingCall -> if (state.hasCall) {
                // A second incoming call that arrives while a call is in progress is declined at
                // once.
                session.sendDecline(signal.callId)
            } else if (moveTo(AuthenticatedCallPhase.INCOMING_RINGING, "Incoming call from ${signal.callerUserCode}") {
                    it.copy(peerUserCode = signal.callerUserCode, callId = signal.callId, offer = signal.offer, error = null)
                }
            ) {
                incoming = signal
            }
            is RelaySignalEvent.Ringing ->
                if (state.phase == AuthenticatedCallPhase.OUTGOING_RINGING && state.callId == null) {
                    moveTo(state.phase, "Ringing ${state.peerUserCode}…") { it.copy(callId = signal.callId) }
                } else if (!current(signal.callId)) {
                    // The caller hung up before the relay named the call.
                    session.sendHangup(signal.callId)
                }
            is RelaySignalEvent.Offline -> if (state.phase == AuthenticatedCallPhase.OUTGOING_RINGING &&
                state.peerUserCode == signal.userCode
            ) {
                endCall("${signal.userCode} is offline.")
            }
            is RelaySignalEvent.Accepted -> {
                val pair = keyPair
                // An unnamed call passes the ID check: with callId null and a signal of c1, c1 is
                // compared with c1.
                if (state.phase != AuthenticatedCallPhase.OUTGOING_RINGING || pair == null ||
                    (state.callId ?: signal.callId) != signal.callId
                ) {
                    return
                }
                // A missing local offer yields null, which is not true, so it also ends the call.
                if (state.offer?.acceptsExactly(signal.offer) != true) {
                    session.sendHangup(signal.callId)
                    endCall("The callee answered with another media configuration.")
                    return
                }
                // Records the ID without changing the phase or status.
                moveTo(state.phase, state.status) { it.copy(callId = signal.callId) }
                val callKey = pair.deriveCallKey(signal.calleeEphemeralPublicKeyHex, CallRole.CALLER)
                startMedia(signal.sessionCode, callKey, CallRole.CALLER, signal.offer)
            }
            is RelaySignalEvent.CallAccepted -> {
                val call = incoming
                val pair = keyPair
                // Requires that accept ran for this same call, which left incoming and keyPair
                // set.
                if (call == null || pair == null || !current(signal.callId)) return
                val callKey = pair.deriveCallKey(call.callerEphemeralPublicKeyHex, CallRole.CALLEE)
                startMedia(signal.sessionCode, callKey, CallRole.CALLEE, signal.offer)
            }
            is RelaySignalEvent.Declined -> if (current(signal.callId)) endCall("${state.peerUserCode} declined the call.")
            is RelaySignalEvent.NoAnswer -> if (current(signal.callId)) endCall("No answer from ${state.peerUserCode}.")
            is RelaySignalEvent.Hangup -> if (current(signal.callId)) endCall("${state.peerUserCode} hung up.")
            is RelaySignalEvent.CallStatus ->
                if (!signal.active && current(signal.callId)) endCall("The call ended while reconnecting.")
            is RelaySignalEvent.Error -> if (state.phase == AuthenticatedCallPhase.OUTGOING_RINGING && state.callId == null) {
                endCall("The relay refused the call.") { it.copy(error = signal.reason) }
            }
        }
    }

    private fun placeCall(userCode: String, offer: CallMediaConfig) {
        // Only one call at a time; a request made during a call is dropped.
        if (CallRuntime.state.value.hasCall) return
        startPresence()
        // With airplane mode on or no identity, startPresence leaves presence null, and the call
        // is never placed.
        val session = presence ?: return
        val pair = EphemeralCallKeyPair.generate()
        keyPair = pair
        moveTo(AuthenticatedCallPhase.OUTGOING_RINGING, "Calling $userCode…") {
            // callId stays null until Ringing or Accepted names it.
            it.copy(peerUserCode = userCode, callId = null, offer = offer, error = null)
        }
        // On failure, endCall closes the key pair that was just made.
        if (!session.sendCall(userCode, pair.publicKeyHex, offer)) endCall("The call could not be sent.")
    }

    private fun accept() {
        val call = incoming ?: return
        val session = presence ?: return
        // Also ignores a second tap after accepting, once the phase has moved on.
        if (CallRuntime.state.value.phase != AuthenticatedCallPhase.INCOMING_RINGING) return
        val pair = EphemeralCallKeyPair.generate()
        keyPair = pair
        // Media starts only when the relay's CallAccepted arrives, which onSignal handles.
        session.sendAccept(call.callId, pair.publicKeyHex, call.offerWire)
        moveTo(AuthenticatedCallPhase.ESTABLISHING_MEDIA, "Accepting the call…")
    }

    private fun startMedia(sessionCode: String, callKey: ByteArray, role: CallRole, config: CallMediaConfig) {
        // The ephemeral key pair is no longer needed once the call key exists.
        keyPair?.close()
        keyPair = null
        val routes = MediaRoutePlan.derive(sessionCode)
        val session = ProductionCallMediaSession(this, CallRuntime.surfaceRenderer, CallRuntime.selfViewRenderer)
        // Assigned before the thread starts, so the media === session checks in posted callbacks
        // recognise this session.
        media = session
        moveTo(AuthenticatedCallPhase.ESTABLISHING_MEDIA, "Pairing the media routes…")
        Thread({
            // The media engine routes the call's audio (CallAudioRoute) while it runs.
            val result = runCatching {
                // run blocks until the media ends or fails. runCatching keeps a failure inside
                // this thread and carries its message into hangup.
                session.run(
                    videoRelayUri = BuildConfig.RELAY_UDP_URI,
                    audioRelayUri = BuildConfig.AUDIO_RELAY_UDP_URI,
                    routes = routes,
                    localRole = role,
                    config = config,
                    callKey = callKey,
                    onRoutesPaired = {
                        mainHandler.post {
                            val peer = CallRuntime.state.value.peerUserCode
                            // After endCall or a newer call, media no longer matches, so a late
                            // pairing moves nothing.
                            if (media === session) moveTo(AuthenticatedCallPhase.ACTIVE, "In call with $peer")
                        }
                    },
                    onProgress = CallRuntime::updateProgress,
                )
            }
            // Wiped on the thread that used the key, after run returns by either path.
            callKey.fill(0)
            mainHandler.post {
                // Ends the call only if it still belongs to this session; after a normal return
                // the error is null.
                if (media === session) hangup("The call media stopped.", result.exceptionOrNull()?.message)
            }
        }, "h2g-call-media").start()
    }

    /** Ends the call here and tells the relay, so the peer ends too. */
    private fun hangup(status: String, error: String? = null) {
        val state = CallRuntime.state.value
        if (!state.hasCall) return
        val callId = state.callId
        // An outgoing call without an ID sends nothing now; if the relay names it later, the
        // Ringing handler hangs it up.
        if (callId != null) {
            // A ringing incoming call is declined; any other call is hung up.
            if (state.phase == AuthenticatedCallPhase.INCOMING_RINGING) {
                presence?.sendDecline(callId)
            } else {
                presence?.sendHangup(callId)
            }
        }
        endCall(status) { it.copy(error = error) }
    }

    private fun endCall(
        status: String,
        change: (AuthenticatedCallUiState) -> AuthenticatedCallUiState = { it },
    ) {
        // The media thread's final post then finds media null and does nothing.
        mainHandler.removeCallbacksAndMessages(graceToken)
        media?.cancel()
        media = null
        keyPair?.close()
        keyPair = null
        incoming = null
        moveTo(AuthenticatedCallPhase.ENDED, status, change)
    }

    private fun shutDown() {
        // Runs while presence is still set, so the hang-up is queued on the session.
        hangup("Call ended.")
        // The session sends queued commands, such as that hang-up, before it stops.
        presence?.let { session -> mainHandler.postDelayed(session::stop, STOP_DELAY_MS) }
        // Cleared at once, so events the stopping session still posts fail the identity check.
        presence = null
        authenticated = false
        moveTo(AuthenticatedCallPhase.STOPPED, "Authenticated calling is stopped")
    }

    /** Writes the state only if the phase may move; the ringer follows [IncomingCallRingPolicy]. */
    private fun moveTo(
        phase: AuthenticatedCallPhase,
        status: String,
        change: (AuthenticatedCallUiState) -> AuthenticatedCallUiState = { it },
    ): Boolean {
        var moved = false
        CallRuntime.update { state ->
            moved = AuthenticatedCallTransitions.isAllowed(state.phase, phase)
            // A refused move leaves the state as it was, including any change the caller passed.
            if (moved) change(state).copy(phase = phase, status = status) else state
        }
        // Decided from the stored phase, not the requested one, so after a refused move the ringer
        // still matches the state.
        if (IncomingCallRingPolicy.shouldRing(CallRuntime.state.value.phase)) ringer.start() else ringer.stop()
        // onSignal keeps the incoming call only when this returns true.
        return moved
    }

    companion object {
        private const val CHANNEL_ID = "h2g_calls"
        private const val NOTIFICATION_ID = 7
        /**
         * The airplane-mode flag is kept in the address book's preferences file.
         */
        private const val PREFERENCES = "h2g_address_book"
        private const val AIRPLANE_MODE_KEY = "airplane_mode_v1"
        /**
         * The time between shutDown and session.stop.
         */
        private const val STOP_DELAY_MS = 300L
        /**
         * No branch in onStartCommand matches this action; it reaches startPresence through else.
         */
        private const val ACTION_START_PRESENCE = "com.zenvaren.twog.call.START_PRESENCE"
        private const val ACTION_PLACE_CALL = "com.zenvaren.twog.call.PLACE_CALL"
        private const val ACTION_ACCEPT = "com.zenvaren.twog.call.ACCEPT"
        private const val ACTION_DECLINE = "com.zenvaren.twog.call.DECLINE"
        private const val ACTION_HANGUP = "com.zenvaren.twog.call.HANGUP"
        private const val ACTION_PUSH_TO_TALK = "com.zenvaren.twog.call.PUSH_TO_TALK"
        private const val ACTION_FLIP_CAMERA = "com.zenvaren.twog.call.FLIP_CAMERA"
        private const val ACTION_STOP = "com.zenvaren.twog.call.STOP"
        private const val EXTRA_USER_CODE = "userCode"
        private const val EXTRA_OFFER = "offer"
        private const val EXTRA_PRESSED = "pressed"

        /**
         * Only this method and placeCall use startForegroundService, which expects startForeground
         * soon after the start; onCreate makes that call.
         */
        fun startPresence(context: Context) = send(context, ACTION_START_PRESENCE, foreground = true)

        fun placeCall(context: Context, userCode: String, config: CallMediaConfig) =
            send(context, ACTION_PLACE_CALL, foreground = true) {
                putExtra(EXTRA_USER_CODE, userCode).putExtra(EXTRA_OFFER, config.encode())
            }

        fun accept(context: Context) = send(context, ACTION_ACCEPT)

        fun decline(context: Context) = send(context, ACTION_DECLINE)

        fun hangup(context: Context) = send(context, ACTION_HANGUP)

        fun setPushToTalk(context: Context, pressed: Boolean) =
            send(context, ACTION_PUSH_TO_TALK) { putExtra(EXTRA_PRESSED, pressed) }

        fun stop(context: Context) = send(context, ACTION_STOP)

        fun flipCallCamera(context: Context) = send(context, ACTION_FLIP_CAMERA)

        /**
         * extras is applied to the new intent before the intent is sent.
         */
        private fun send(context: Context, action: String, foreground: Boolean = false, extras: Intent.() -> Unit = {}) {
            val intent = Intent(context, CallForegroundService::class.java).setAction(action).apply(extras)
            if (foreground) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
