package hu.ixveria.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Stand-in for the public server, on this machine's loopback over HTTPS with the key of
 * res/raw/trial_cert (stubs/trial_key.pem). Enrollment keeps real state for each token
 * (unknown → pending → approved or rejected); its admin decides by the verification code, which
 * it computes from the stored public key as the app does. An approved device gets an address of
 * its own, this server's WireGuard key and an endpoint on this host. GET /app/ixveria.apk serves
 * [apk] as [apkType], after [beforeApk].
 */
class PublicServerStandIn : AutoCloseable {
    private class Device(val publicKey: String) {
        var state = "pending"
        var address = ""
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val wireGuardKey = KeyPair()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin get() = "https://localhost:${server.address.port}"
    val endpoint = "localhost:51820"
    @Volatile var apk: File? = null
    @Volatile var apkType = "application/vnd.android.package-archive"
    @Volatile var beforeApk: () -> Unit = {}

    init {
        server.httpsConfigurator = HttpsConfigurator(tls())
        server.createContext("/vpn/status") { exchange ->
            reply(exchange, status(json(exchange).getString("token")))
        }
        server.createContext("/vpn/enroll") { exchange ->
            val request = json(exchange)
            devices.putIfAbsent(request.getString("token"), Device(request.getString("public_key")))
            reply(exchange, status(request.getString("token")))
        }
        server.createContext("/app/ixveria.apk") { exchange ->
            beforeApk()
            val body = apk?.readBytes()
            exchange.responseHeaders.add("Content-Type", apkType)
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
    }

    fun approve(code: String) = decide(code, "approved")

    fun reject(code: String) = decide(code, "rejected")

    private fun decide(code: String, state: String) = synchronized(devices) {
        val device = devices.values.single { it.state == "pending" && verificationCode(it.publicKey) == code }
        device.state = state
        if (state == "approved") device.address = "10.66.0.${1 + devices.values.count { it.address.isNotEmpty() }}/32"
    }

    private fun verificationCode(publicKey: String) = MessageDigest.getInstance("SHA-256")
        .digest(publicKey.toByteArray()).take(6).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun status(token: String): JSONObject {
        val device = devices[token] ?: return JSONObject().put("state", "unknown")
        val answer = JSONObject().put("state", device.state)
        if (device.state != "approved") return answer
        return answer.put("address", device.address)
            .put("server_public_key", wireGuardKey.publicKey.toBase64())
            .put("endpoint", endpoint)
    }

    private fun json(exchange: HttpExchange) = JSONObject(String(exchange.requestBody.readBytes()))

    private fun reply(exchange: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun tls(): SSLContext {
        val resources = RuntimeEnvironment.getApplication().resources
        val cert = resources.openRawResource(R.raw.trial_cert).use(CertificateFactory.getInstance("X.509")::generateCertificate)
        val pem = File("stubs/trial_key.pem").readText().lines().filterNot { it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("trial", key, CharArray(0), arrayOf(cert))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    override fun close() = server.stop(0)
}
