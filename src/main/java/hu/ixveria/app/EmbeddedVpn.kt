package hu.ixveria.app

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.File
import java.net.URI

// A beágyazott WireGuard alagút: a jóváhagyott profil és a folyamatban lévő regisztráció
// az alkalmazás privát (nem mentett) könyvtárában.
class EmbeddedVpn private constructor(private val context: Context) {
    private val profile = File(context.noBackupFilesDir, "wireguard.conf")
    private val enrollment = File(context.noBackupFilesDir, "enrollment.json")
    private val backend by lazy { GoBackend(context) }
    private val tunnel = object : Tunnel {
        override fun getName() = "ixveria"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    fun hasProfile(): Boolean = profile.isFile

    fun loadEnrollment(): ByteArray? = if (enrollment.isFile) enrollment.readBytes() else null

    fun saveEnrollment(bytes: ByteArray) = enrollment.writeBytes(bytes)

    fun removeEnrollment() {
        enrollment.delete()
    }

    /** Csak a céleszköz /32 címét és ezt az alkalmazást engedő profilt tárolja. */
    fun install(bytes: ByteArray, target: URI) {
        val config = RemoteProfile.restrict(Config.parse(bytes.inputStream()), target, context.packageName)
        profile.writeText(config.toWgQuickString())
    }

    /** A tárolt profillal felépíti az alagutat; nem a UI szálon hívandó. */
    fun connect(): Tunnel.State =
        backend.setState(tunnel, Tunnel.State.UP, profile.inputStream().use(Config::parse))

    companion object {
        private var instance: EmbeddedVpn? = null

        @Synchronized
        fun get(context: Context): EmbeddedVpn {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: EmbeddedVpn(app).also { instance = it }
        }
    }
}
