/*
 * Checks a user-entered server address and returns it as an HTTPS URI on a private IPv4 host. It
 * also rewrites a WireGuard config so the tunnel carries only one app's traffic to that host, and
 * reads a size-bounded byte payload from a stream. The URI from server is what restrict uses as
 * the destination for its checks and its single /32 allowed IP.
 */
package hu.ixveria.app

import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.ParseException
import com.wireguard.config.Peer
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException

object RemoteProfile {
    /**
     * Largest payload read accepts, 16384 bytes.
     */
    const val MAX_BYTES = 16 * 1024

    @Throws(URISyntaxException::class)
    fun server(raw: String): URI {
        val entered = raw.trim()
        val uri = URI(if (entered.contains("://")) entered else "https://$entered")
        val host = requireNotNull(uri.host)
        // Any non-numeric label throws IllegalArgumentException, so only dotted-decimal hosts get
        // past this line.
        val octets = host.split('.').map { requireNotNull(it.toIntOrNull()) }
        require(
            octets.size == 4 &&
                octets.all { it in 0..255 } &&
                (
                    octets[0] == 10 ||
                        (octets[0] == 172 && octets[1] in 16..31) ||
                        (octets[0] == 192 && octets[1] == 168)
                    )
        )
        require(
            uri.scheme.equals("https", true) &&
                (uri.port == -1 || uri.port in 1..65535) &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                uri.path in listOf("", "/")
        )
        // Rebuilds the URI from scheme, host and port alone, so a trailing "/" is dropped.
        return URI("https", null, host, uri.port, null, null, null)
    }

    @Throws(BadConfigException::class, ParseException::class)
    fun restrict(
        source: Config,
        destination: URI,
        packageName: String,
        refreshedEndpoint: String? = null
    ): Config {
        // Throws unless the source config has exactly one peer.
        val peer = source.peers.single()
        // A refreshed endpoint string overrides the stored one; with neither present this throws.
        val endpoint = refreshedEndpoint?.let(InetEndpoint::parse) ?: requireNotNull(peer.endpoint.orElse(null))
        // The peer's only allowed IP becomes the destination /32, so the endpoint must be a
        // different host.
        require(endpoint.host != destination.host)
        require(source.`interface`.addresses.isNotEmpty() && source.`interface`.addresses.none { it.address.hostAddress == destination.host })
        // Keeps the keys, addresses, MTU and preshared key, but limits the interface to
        // packageName, and keepalive defaults to 25 seconds.
        return Config.Builder()
            .setInterface(
                Interface.Builder()
                    .setKeyPair(source.`interface`.keyPair)
                    .addAddresses(source.`interface`.addresses)
                    .also { builder -> source.`interface`.mtu.ifPresent(builder::setMtu) }
                    .includeApplication(packageName)
                    .build()
            )
            .addPeer(
                Peer.Builder()
                    .setPublicKey(peer.publicKey)
                    .setEndpoint(endpoint)
                    .addAllowedIp(InetNetwork.parse("${destination.host}/32"))
                    .setPersistentKeepalive(peer.persistentKeepalive.orElse(25))
                    .also { builder -> peer.preSharedKey.ifPresent(builder::setPreSharedKey) }
                    .build()
            )
            .build()
    }

    @Throws(IOException::class)
    fun read(stream: InputStream): ByteArray {
        // One spare byte lets input longer than MAX_BYTES be detected
        val buffer = ByteArray(MAX_BYTES + 1)
        return try {
            var position = 0
            while (position < buffer.size) {
                val count = stream.read(buffer, position, buffer.size - position)
                if (count < 0) break
                position += count
            }
            // Rejects empty input and input that reaches the spare byte, meaning anything over
            // MAX_BYTES.
            require(position in 1 until buffer.size)
            buffer.copyOf(position)
        } finally {
            // Runs even on failure; only the working buffer is zeroed, not the returned copy.
            buffer.fill(0)
        }
    }
}
