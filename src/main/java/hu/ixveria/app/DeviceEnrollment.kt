/*
 * Gets a VPN profile for this device by enrolling a locally made key pair with a server and
 * waiting for approval. prepare runs on one worker thread shared by all instances and reports
 * READY at once when the vault already holds a profile. Otherwise enroll reuses or creates a
 * stored key and pending token, asks the server for their state, enrolls again when needed, and on
 * approval builds and installs a WireGuard config. Any exception, including failed format checks
 * or HTTP status, becomes OFFLINE. Because the key and token are stored, calling prepare again
 * checks the same enrollment.
 */
package hu.ixveria.app

import android.content.Context
import android.util.Base64
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

// A privát kulcs sosem hagyja el az eszközt; a szerver csak a nyilvános kulcsot kapja meg.
class DeviceEnrollment(app: Context) {
    private val vault = EmbeddedVpn.get(app)

    enum class Result { READY, WAITING, REJECTED, OFFLINE }

    /**
     * Written on the worker thread and read elsewhere, hence volatile. It stays empty until enroll
     * has derived a key.
     */
    @Volatile var verificationCode: String = ""
        private set

    fun prepare(base: String, target: URI, callback: (Result) -> Unit) {
        // The worker is single-threaded, so calls to prepare run in order. The callback runs on
        // that worker thread, not the caller's.
        worker.execute {
            val outcome = try {
                if (vault.hasProfile()) Result.READY else enroll(base.trimEnd('/'), target)
            } catch (e: Exception) {
                Result.OFFLINE
            }
            callback(outcome)
        }
    }

    private fun enroll(base: String, target: URI): Result {
        val origin = URI(base)
        // Only an https origin with a host and no user info is accepted; otherwise require throws
        // and prepare reports OFFLINE.
        require(origin.scheme == "https" && origin.host != null && origin.userInfo == null)
        // The stored bytes are zeroed once parsed. A new key and token are saved before any
        // request, so a later retry reuses them.
        val enrollment = vault.loadEnrollment()?.let { stored ->
            try { JSONObject(String(stored, Charsets.UTF_8)) } finally { stored.fill(0) }
        } ?: KeyPair().run {
            JSONObject()
                .put("key", privateKey.toBase64())
                .put("pending", newToken())
                .also(::save)
        }
        val privateKey = Key.fromBase64(enrollment.getString("key"))
        val publicKey = KeyPair(privateKey).publicKey.toBase64()
        // The first 6 bytes of the SHA-256 of the base64 public key give a 12-character hex code.
        verificationCode = MessageDigest.getInstance("SHA-256")
            .digest(publicKey.toByteArray())
            .take(6)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        val token = enrollment.getString("pending")
        var response = request("$base/vpn/status", JSONObject().put("token", token))
        // Ismeretlen vagy lejárt token esetén újra regisztrálunk.
        if (response.getString("state") in setOf("unknown", "expired")) {
            response = request(
                "$base/vpn/enroll",
                JSONObject().put("public_key", publicKey).put("token", token)
            )
        }
        when (response.getString("state")) {
            "pending" -> return Result.WAITING
            "rejected", "expired" -> return Result.REJECTED
            "approved" -> {
                val address = response.getString("address")
                val serverKey = response.getString("server_public_key")
                val endpoint = response.getString("endpoint")
                require(Regex("""\d{1,3}(\.\d{1,3}){3}/\d{1,2}""").matches(address))
                require(Regex("[A-Za-z0-9+/]{43}=").matches(serverKey))
                require(Regex("""[A-Za-z0-9.-]+:\d{1,5}""").matches(endpoint))
                val profile = "[Interface]\n" +
                    "PrivateKey = ${privateKey.toBase64()}\n" +
                    "Address = $address\n\n" +
                    "[Peer]\n" +
                    "PublicKey = $serverKey\n" +
                    "Endpoint = $endpoint\n" +
                    "AllowedIPs = ${target.host}/32\n"
                val bytes = profile.toByteArray()
                try {
                    vault.install(bytes, target)
                    // The enrollment is removed only after install succeeds. If install throws,
                    // the stored key and token remain for the next attempt, and the profile bytes
                    // are still zeroed.
                    vault.removeEnrollment()
                } finally {
                    bytes.fill(0)
                }
                return Result.READY
            }
            else -> return Result.OFFLINE
        }
    }

    /**
     * 32 random bytes encode to 43 URL-safe characters with no padding or line breaks.
     */
    private fun newToken(): String =
        Base64.encodeToString(
            ByteArray(32).also(SecureRandom()::nextBytes),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )

    private fun save(value: JSONObject) {
        val bytes = value.toString().toByteArray()
        try { vault.saveEnrollment(bytes) } finally { bytes.fill(0) }
    }

    private fun request(url: String, body: JSONObject): JSONObject {
        val connection = URL(url).openConnection() as HttpsURLConnection
        return try {
            // Redirects are not followed, so a 3xx status fails the check below. Each timeout is 4
            // seconds.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status other than 200 or 201 throws IllegalStateException, which prepare reports
            // as OFFLINE.
            check(connection.responseCode == 200 || connection.responseCode == 201)
            val buffer = connection.inputStream.use(RemoteProfile::read)
            JSONObject(String(buffer, Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Held in the companion object, so every instance queues work on the same thread.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
