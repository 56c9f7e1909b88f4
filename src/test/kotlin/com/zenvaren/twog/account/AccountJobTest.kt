/*
 * Drives IdentityVault and AccountApiClient through the account flow against
 * AccountServiceStandIn, with AndroidKeyStoreStandIn installed before each test. The flow reads
 * one-time codes from the service's lastCodeFor. It checks that a wrong code is refused, then
 * creation, recovery and read-back of the key, and the error code each refused request carries.
 */
package com.zenvaren.twog.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenvaren.twog.BuildConfig
import com.zenvaren.twog.core.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServiceStandIn
import stubs.AndroidKeyStoreStandIn

/** An account created and recovered through IdentityVault and AccountApiClient. */
@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val api = AccountApiClient(BuildConfig.ACCOUNT_API_BASE_URL)
    /**
     * The nanoTime suffix gives each test instance its own address, so a register in one test
     * cannot hit account_exists in another.
     */
    private val email = "person${System.nanoTime()}@mail.example"

    private val service = AccountServiceStandIn()

    /** Started per test: the server's TLS needs the provider Robolectric installs for each test. */
    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        service.start()
    }

    @After
    fun stopService() = service.stop()

    private fun runFlow(vault: IdentityVault, mode: AccountMode, otp: (String) -> String) =
        vault.runAccountFlow(api, email, mode, otp)

    @Test
    fun accountIsCreatedRecoveredAndReadBack() {
        val vault = IdentityVault(context)
        assertEquals("Android Keystore · protected AES-256-GCM", vault.selfCheck())
        // A code of 000000 is refused as invalid_otp, and the same vault then registers with the
        // real code.
        val wrong = assertThrows(AccountApiException::class.java) {
            runFlow(vault, AccountMode.REGISTER) { "000000" }
        }
        assertEquals("invalid_otp", wrong.errorCode)
        val created = runFlow(vault, AccountMode.REGISTER) { service.lastCodeFor(it)!! }
        // Registration starts at epoch 1; recovery keeps the user code, raises the epoch to 2 and
        // makes a new key.
        assertEquals(1, created.identityEpoch)

        val recovered = runFlow(vault, AccountMode.RECOVER) { service.lastCodeFor(it)!! }
        assertEquals(created.userCode, recovered.userCode)
        assertEquals(2, recovered.identityEpoch)
        assertNotEquals(created.publicKeyHex, recovered.publicKeyHex)

        // A fresh vault instance reads the same metadata, and the stored private key yields the
        // stored public key.
        val reopened = IdentityVault(context)
        assertEquals(recovered, reopened.readMetadata())
        val publicKey = reopened.withPrivateKey { NativeCore.nativeX25519PublicKey(it) }
        assertEquals(recovered.publicKeyHex, publicKey.joinToString("") { "%02x".format(it) })
    }

    @Test
    fun refusedRequestsCarryTheServiceReason() {
        fun refusal(client: AccountApiClient, email: String, mode: AccountMode) =
            assertThrows(AccountApiException::class.java) { client.requestVerification(email, mode) }.errorCode
        // An empty address is refused as invalid_email, and recovering an unknown address as
        // account_not_found.
        assertEquals("invalid_email", refusal(api, "", AccountMode.REGISTER))
        assertEquals("account_not_found", refusal(api, email, AccountMode.RECOVER))
        runFlow(IdentityVault(context), AccountMode.REGISTER) { service.lastCodeFor(it)!! }
        assertEquals("account_exists", refusal(api, email, AccountMode.REGISTER))
        // A client pointed at port 1 on localhost reports network_error instead of a service
        // reason.
        assertEquals("network_error", refusal(AccountApiClient("https://localhost:1"), email, AccountMode.REGISTER))
    }
}
