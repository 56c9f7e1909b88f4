package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zenvaren.twog.network.toHex
import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Stands in for the account (sign-in) service: HTTPS JSON on 127.0.0.1:443 with the key pair
 * `<stubs.dir>/account-service.p12`. POST /v1/{register|recover}/request mails a six-digit code
 * (printed on the console and appended to `<stubs.dir>/mailbox.txt` as `<email> <mode> <code>`);
 * POST /v1/{register|recover}/verify checks it and records the user's current epoch and public key
 * in `<stubs.dir>/accounts.properties` (user code = "<epoch> <publicKeyHex> <email>"), where the
 * relay stand-in reads them. Errors answer `{"error":"<code>"}` with a 4xx status. In a Robolectric
 * test start it in @Before, not @BeforeClass: its TLS comes from the provider Robolectric installs
 * per test.
 */
class AccountServiceStandIn(
    private val dir: File = File(System.getProperty("stubs.dir", "target/stubs")),
    private val port: Int = 443,
) {
    private class CodeRequest(val email: String, val mode: String, val code: String, val expiresAtMillis: Long)

    private class Refusal(val status: Int, val code: String) : Exception(code)

    private val random = SecureRandom()
    private val requests = HashMap<String, CodeRequest>()
    private val lastCodes = HashMap<String, String>()
    private val accountsFile = File(dir, "accounts.properties")
    private var server: HttpsServer? = null

    fun start() {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "account-service.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/v1/", ::handle)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The code last mailed to [email], as a person would read it from the mailbox. */
    @Synchronized
    fun lastCodeFor(email: String): String? = lastCodes[email]

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val body = JSONObject(String(exchange.requestBody.readBytes(), StandardCharsets.UTF_8))
            val parts = exchange.requestURI.path.split('/')
            val mode = parts.getOrNull(2)?.takeIf { it == "register" || it == "recover" }
            when {
                exchange.requestMethod != "POST" || mode == null || parts.size != 4 -> throw Refusal(404, "not_found")
                parts[3] == "request" -> 200 to request(body.optString("email"), mode)
                parts[3] == "verify" -> 200 to verify(body, mode)
                else -> throw Refusal(404, "not_found")
            }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.code)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "invalid_request")
        }
        val bytes = answer.toString().toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun request(email: String, mode: String): JSONObject {
        if (!EMAIL.matches(email)) throw Refusal(400, "invalid_email")
        requireAccountState(email, mode)
        val requestId = hex(16)
        val code = (random.nextInt(900_000) + 100_000).toString()
        requests[requestId] = CodeRequest(email, mode, code, System.currentTimeMillis() + CODE_SECONDS * 1000L)
        lastCodes[email] = code
        println("account service: mail to $email ($mode): your code is $code")
        File(dir, "mailbox.txt").appendText("$email $mode $code\n")
        return JSONObject().put("status", "accepted").put("requestId", requestId).put("expiresInSeconds", CODE_SECONDS)
    }

    private fun verify(body: JSONObject, mode: String): JSONObject {
        val request = requests[body.getString("requestId")]
        val publicKey = body.getString("publicKey")
        if (request == null || request.mode != mode || !PUBLIC_KEY.matches(publicKey)) {
            throw Refusal(400, "invalid_request")
        }
        if (System.currentTimeMillis() > request.expiresAtMillis) throw Refusal(410, "expired_otp")
        if (body.getString("otp") != request.code) throw Refusal(400, "invalid_otp")
        val accounts = loadAccounts()
        val existing = requireAccountState(request.email, mode)
        requests.remove(body.getString("requestId"))
        val userCode = existing ?: generateSequence { newUserCode() }.first { !accounts.containsKey(it) }
        val epoch = existing?.let { accounts.getProperty(it).substringBefore(' ').toInt() + 1 } ?: 1
        accounts.setProperty(userCode, "$epoch $publicKey ${request.email}")
        val temporary = File(dir, "accounts.properties.tmp")
        temporary.outputStream().use { accounts.store(it, "user code = identityEpoch publicKeyHex email") }
        Files.move(temporary.toPath(), accountsFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        return JSONObject().put("status", "verified").put("userCode", userCode).put("deviceId", hex(16))
            .put("identityEpoch", epoch)
    }

    /** Refuses registering a known e-mail and recovering an unknown one; returns the known user code. */
    private fun requireAccountState(email: String, mode: String): String? {
        val userCode = loadAccounts().entries.firstOrNull { (it.value as String).endsWith(" $email") }?.key as String?
        if (mode == "register" && userCode != null) throw Refusal(409, "account_exists")
        if (mode == "recover" && userCode == null) throw Refusal(404, "account_not_found")
        return userCode
    }

    private fun loadAccounts(): Properties = Properties().apply {
        if (accountsFile.exists()) accountsFile.inputStream().use { load(it) }
    }

    private fun newUserCode(): String {
        val letters = CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] }
        return "H2G-${String(letters, 0, 4)}-${String(letters, 4, 4)}"
    }

    private fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).toHex()

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private const val CODE_SECONDS = 600
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val EMAIL = Regex("^[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]{2,}$")
        private val PUBLIC_KEY = Regex("^[0-9a-f]{64}$")

        /** Runs the service as a process until it is killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val service = AccountServiceStandIn()
            service.start()
            println("account service stand-in: https://127.0.0.1:${service.port} (mailbox ${File(service.dir, "mailbox.txt")})")
            Thread.currentThread().join()
        }
    }
}
