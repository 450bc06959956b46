/*
 * Drives enrollment through MainActivity's "Szerver" dialog against a local HTTP server object
 * whose origin is written to the public_server preference. It checks the WireGuard profile the app
 * hands to the shadowed GoBackend. The cases are approval, refused addresses, rejection by the
 * server and an unreachable server. It also covers RemoteProfile refusing a wide profile and input
 * of bad size.
 */
package hu.ixveria.app

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.crypto.KeyPair
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val server = PublicServerStandIn()
    /**
     * Written at construction, before startMain, so the activity's first page and its enrollment
     * go to this server.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ixveria", 0)
        .apply { edit().putString("public_server", server.origin + "/").commit() }

    @After
    fun stop() = server.close()

    /** Enters [address] in the "Szerver" dialog, as the user does. */
    private fun enter(activity: MainActivity, address: String) {
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SERVER)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The WAITING message carries a 12-character lowercase hex code, which the test passes to the
     * server as the server's administrator would.
     */
    private fun verificationCode() = Regex("Ellenőrző kód: ([0-9a-f]{12})").find(awaitDialog("Ellenőrző kód"))!!.groupValues[1]

    @Test
    fun approvedDeviceGetsATunnelToTheServerOnly() {
        val activity = startMain()
        assertEquals(server.origin + "/", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        // The first entry only registers the device and waits. After approval the same address,
        // written differently, is entered again, and enrollment then reports READY.
        enter(activity, "192.168.1.10")
        server.approve(verificationCode())
        enter(activity, "https://192.168.1.10/")
        val consent = activity.nextRequest()
        // Granting consent makes onActivityResult read the stored server and bring the tunnel up.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The loaded URL has no trailing slash, which shows the entered address was normalized.
        await { shadowOf(activity.webView).lastLoadedUrl.takeIf { it == "https://192.168.1.10" } }
        assertEquals(Tunnel.State.UP, ShadowGoBackend.state)
        val profile = ShadowGoBackend.config!!
        val peer = profile.peers.single()
        // The tunnel reaches only the target's /32 address, only for this app, and only at the
        // server's endpoint.
        assertEquals(setOf(InetNetwork.parse("192.168.1.10/32")), peer.allowedIps)
        assertEquals(setOf("hu.ixveria.app"), profile.`interface`.includedApplications)
        assertEquals(server.endpoint, peer.endpoint.get().toString())
    }

    @Test
    fun badAddressesRejectionAndOfflineAreShown() {
        val activity = startMain()
        // A host name, a public address, plain http and a path are each refused, and none of them
        // is stored.
        for (address in listOf("szerver.local", "8.8.8.8", "http://192.168.1.10", "192.168.1.10/app")) {
            enter(activity, address)
            awaitDialog("Érvénytelen cím")
        }
        assertNull(prefs.getString("server", null))
        enter(activity, "10.0.0.5")
        server.reject(verificationCode())
        // Entering the rejected address again shows the rejection; after close, a new address
        // reports the server unreachable.
        enter(activity, "10.0.0.5")
        awaitDialog("elutasította")
        server.close()
        enter(activity, "10.0.0.6")
        awaitDialog("nem érhető el")
    }

    @Test
    fun profileRulesRefuseUnsafeInput() {
        val profile = "[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.66.0.2/32\n\n" +
            "[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nEndpoint = 192.168.1.10:51820\nAllowedIPs = 0.0.0.0/0\n"
        val config = Config.parse(profile.byteInputStream())
        assertThrows(IllegalArgumentException::class.java) { RemoteProfile.restrict(config, URI("https://192.168.1.10"), "hu.ixveria.app") }
        assertThrows(IllegalArgumentException::class.java) { RemoteProfile.read(ByteArray(0).inputStream()) }
        assertThrows(IllegalArgumentException::class.java) { RemoteProfile.read(ByteArray(RemoteProfile.MAX_BYTES + 1).inputStream()) }
    }
}
