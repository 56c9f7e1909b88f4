/*
 * The launcher activity forwards network changes to a CallViewModel, starts presence unless
 * airplane mode is on, and hosts a Compose scaffold with a bottom bar of three destinations.
 * AppContent collects the view model's two state flows and rebuilds the chosen screen object on
 * each recomposition. It re-reads the camera and microphone grants only when a permission launcher
 * answers, by bumping a counter that keys the remembered permission state. The configuration
 * destination is replaced by AccountFlow whenever accountFlow.mode is non-null.
 * AccountRecoveryChoice passes each write of its flag on to ensureAccountFlow.
 */
package com.zenvaren.twog.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenvaren.twog.call.CallForegroundService
import com.zenvaren.twog.network.NetworkChangeMonitor

/** The launcher activity: the view model, the media permissions, network changes and the destinations. */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate ties the view model to the activity, so it and its flows survive
     * configuration changes while the activity is recreated.
     */
    private val viewModel: CallViewModel by viewModels()
    /**
     * It is kept so onDestroy stops the same monitor that onCreate started; it stays null until
     * onCreate runs.
     */
    private var networkMonitor: NetworkChangeMonitor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The monitor is started before any UI is set, and each change it reports goes to
        // viewModel.onNetworkChanged.
        networkMonitor = NetworkChangeMonitor(this).also { it.start(viewModel::onNetworkChanged) }
        // Presence starts with the app, so its user can be reached; without an account the service stays stopped.
        if (!viewModel.isAirplaneModeEnabled()) CallForegroundService.startPresence(this)
        setContent { MaterialTheme { AppContent(viewModel) } }
    }

    override fun onDestroy() {
        // The safe call skips stopping when onCreate never assigned a monitor.
        networkMonitor?.stop()
        super.onDestroy()
    }
}

@Composable
private fun AppContent(viewModel: CallViewModel) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val callState by viewModel.callState.collectAsState()
    // rememberSaveable keeps the selected tab across activity recreation; a first launch opens
    // MAIN.
    var destination by rememberSaveable { mutableStateOf(AppDestination.MAIN) }
    // A plain remember keeps one recovery flag per composition, so unlike the destination it
    // resets when the activity is recreated.
    val accountRecovery = remember { AccountRecoveryChoice(viewModel) }
    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // Each launcher callback increments this counter, and it is the key of the permission remember
    // below, so the grants are checked again only then.
    var permissionCheck by remember { mutableStateOf(0) }
    val mediaPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionCheck += 1 }
    // A camera-only launcher handed to the configuration screen; its answer also bumps the
    // counter, so the main screen's flags update too.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionCheck += 1
    }
    // Checked again only after a permission request answered.
    val permissions = remember(permissionCheck) {
        // The request lambda asks for camera and microphone in one dialog through the
        // multiple-permissions launcher.
        MediaPermissionState(
            cameraGranted = granted(Manifest.permission.CAMERA),
            microphoneGranted = granted(Manifest.permission.RECORD_AUDIO),
            request = {
                mediaPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            },
        )
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The enum's declaration order is the order of the tabs.
                for (entry in AppDestination.entries) {
                    NavigationBarItem(
                        selected = destination == entry,
                        onClick = { destination = entry },
                        icon = {},
                        label = {
                            Text(
                                when (entry) {
                                    AppDestination.MAIN -> "Main"
                                    AppDestination.ADDRESS_BOOK -> "Address book"
                                    AppDestination.CONFIGURATION -> "Configuration"
                                },
                            )
                        },
                    )
                }
            }
        },
    ) { padding ->
        when (destination) {
            // Each screen object is built with the state of this recomposition and is then invoked
            // with the scaffold padding.
            AppDestination.MAIN -> MainScreenContent(state, callState, viewModel, permissions)(padding)
            AppDestination.ADDRESS_BOOK -> AddressBookScreenContent(state, callState, viewModel)(padding)
            // A null mode means no account flow is in progress; any other mode shows AccountFlow
            // in place of the configuration screen.
            AppDestination.CONFIGURATION -> if (state.accountFlow.mode == null) {
                ConfigurationScreenContent(
                    state,
                    context,
                    viewModel,
                    cameraPermission,
                    viewModel.loopbackSurfaceRenderer,
                    accountRecovery,
                )(padding)
            } else {
                Column(Modifier.padding(padding).padding(horizontal = 18.dp)) {
                    AccountFlow(
                        state = state,
                        onRequestCode = viewModel::requestAccountCode,
                        onVerifyCode = viewModel::verifyAccountCode,
                        onRestart = viewModel::restartAccountFlow,
                        onCancel = viewModel::cancelAccountFlow,
                    )
                }
            }
        }
    }
}

/**
 * The account recovery flag: each choice of AccountConfiguration sets it, and the configuration
 * destination then shows the account flow in that mode.
 */
private class AccountRecoveryChoice(private val viewModel: CallViewModel) : MutableState<Boolean> {
    /**
     * A Compose state holds the flag, so composables that read value recompose when it changes.
     */
    private val recovery = mutableStateOf(false)

    override var value: Boolean
        get() = recovery.value
        set(value) {
            // Every write, including one that repeats the current value, also calls
            // ensureAccountFlow with that value.
            recovery.value = value
            viewModel.ensureAccountFlow(value)
        }

    override fun component1(): Boolean = value

    /**
     * The destructured setter writes through value, so it also reaches ensureAccountFlow.
     */
    override fun component2(): (Boolean) -> Unit = { value = it }
}
