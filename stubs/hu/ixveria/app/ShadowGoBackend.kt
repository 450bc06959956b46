package hu.ixveria.app

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for WireGuard's GoBackend under Robolectric: its native library (wg-go) cannot load on
 * the JVM. It keeps the state and config that it is given and connects nowhere.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        Companion.state = state
        Companion.config = config
        return state
    }

    companion object {
        @Volatile var state = Tunnel.State.DOWN
        @Volatile var config: Config? = null
    }
}
