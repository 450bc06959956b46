/*
 * Embeds the billing web service in a WebView and lets its pages print receipts on a paired
 * Bluetooth Datecs printer through the "Printer" JavaScript object. At start, a stored local
 * server sends the app through enrollment, VPN consent and tunnel setup before that server's page
 * loads. With no server stored, the public server's page loads directly. The options menu chooses
 * the printer and profile, the local server, or an update. The "ixveria" preferences hold the
 * shared state (server, public_server, printer, profile), and slow work runs on threads from
 * inBackground that report back with runOnUiThread.
 */
package hu.ixveria.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import java.net.URI

// A számlázó webszolgáltatás az alkalmazáson belül; a nyomtatást a weboldal a Printer
// JavaScript-felületen kéri.
class MainActivity : Activity() {
    private lateinit var web: WebView
    private val prefs by lazy { getSharedPreferences("ixveria", MODE_PRIVATE) }
    /**
     * A getter, so a changed public_server preference takes effect on the next read; without that
     * preference the build's constant is used.
     */
    private val publicServer get() = prefs.getString("public_server", null) ?: BuildConfig.PUBLIC_SERVER
    private val adapter get() = getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * A saved profile number is the model index times modes.size plus the mode index, so
     * reordering either list changes what stored profiles mean.
     */
    private val models = listOf(
        "DPP-250" to DatecsPrinter.WIDTH_DPP250,
        "DPP-350" to DatecsPrinter.WIDTH_DPP350,
        "DPP-350 keskeny" to DatecsPrinter.WIDTH_DPP350_NARROW,
    )
    /**
     * In print, mode index 1 turns on checkStatus, 2 turns on protocolMode, and 0 turns on
     * neither.
     */
    private val modes = listOf("egyszerű", "egyszerű, ESC v állapotellenőrzéssel", "Protocol mode")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(PrinterBridge(), "Printer")
        setContentView(web)
        // Asked only on API 31 and above, and only on a fresh start, not after recreation; nothing
        // waits for the answer before loading continues.
        if (Build.VERSION.SDK_INT >= 31 && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 0)
        val server = storedServer()
        // With a stored server the page stays empty until enrollment and the tunnel succeed.
        if (server == null) web.loadUrl(publicServer) else enroll(server)
    }

    private fun storedServer(): URI? = prefs.getString("server", null)?.let(RemoteProfile::server)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_PRINTER, 0, "Nyomtató")
        menu.add(0, MENU_SERVER, 1, "Szerver")
        menu.add(0, MENU_UPDATE, 2, "Frissítés")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_PRINTER -> choosePrinter()
            MENU_SERVER -> askServer()
            MENU_UPDATE -> update()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun choosePrinter() {
        // The device index picked in the first dialog refers to this snapshot of bonded devices.
        val devices = adapter.bondedDevices.toList()
        // Built in the same model-major order as the profile number, so the clicked index can be
        // stored as is and decoded in print.
        val profiles = models.flatMap { (model, width) -> modes.map { "$model ($width pont) – $it" } }
        AlertDialog.Builder(this).setTitle("Nyomtató")
            .setItems(devices.map { it.name ?: it.address }.toTypedArray()) { _, device ->
                AlertDialog.Builder(this).setTitle("Profil")
                    .setItems(profiles.toTypedArray()) { _, profile ->
                        prefs.edit().putString("printer", devices[device].address).putInt("profile", profile).apply()
                    }.show()
            }.show()
    }

    private fun print(render: (width: Int) -> Bitmap) {
        val address = prefs.getString("printer", null)
        // The dialog opens at once; when a printer is set it starts empty so progress and error
        // lines can be appended to it.
        val dialog = AlertDialog.Builder(this).setTitle("Nyomtatás")
            .setMessage(if (address == null) "Nincs kiválasztott nyomtató: válassz egyet a Nyomtató menüben." else "")
            .setPositiveButton("OK", null).show()
        if (address == null) return
        val profile = prefs.getInt("profile", 0)
        val lines = StringBuilder()
        // Rebuilds the whole message from the accumulated lines on each call; it runs only on the
        // UI thread, both for progress and, as inBackground's fail handler, for the error line.
        val show = { line: String -> dialog.setMessage(lines.append(line).append('\n').toString()) }
        inBackground(show) {
            // Example: profile 4 takes the width of models[4 / 3], DPP-350, and 4 % 3 = 1 turns on
            // the status check only. render also runs here, on the worker thread.
            DatecsPrinter(adapter, adapter.getRemoteDevice(address)).printBitmap(
                render(models[profile / modes.size].second),
                checkStatus = profile % modes.size == 1,
                protocolMode = profile % modes.size == 2,
                thermalDocument = true,
            ) { line -> runOnUiThread { show(line) } }
        }
    }

    /**
     * JavaScript calls these methods off the UI thread, so each hops onto it before print creates
     * dialogs.
     */
    inner class PrinterBridge {
        @JavascriptInterface
        fun invoice(json: String) = runOnUiThread { print { ReceiptRenderer.invoice(json, it) } }

        @JavascriptInterface
        fun chitanta(json: String) = runOnUiThread { print { ReceiptRenderer.chitanta(json, it) } }

        @JavascriptInterface
        fun testPage() = runOnUiThread { print(ReceiptRenderer::testPage) }
    }

    private fun askServer() {
        val field = EditText(this).apply { setText(prefs.getString("server", "")) }
        AlertDialog.Builder(this).setTitle("Szerver").setView(field)
            .setPositiveButton("OK") { _, _ ->
                val target = runCatching { RemoteProfile.server(field.text.toString()) }.getOrNull()
                if (target == null) {
                    message("Érvénytelen cím: a helyi szerver IPv4 címe kell, pl. https://192.168.1.10")
                } else {
                    prefs.edit().putString("server", target.toString()).apply()
                    enroll(target)
                }
            }.setNegativeButton("Mégse", null).show()
    }

    private fun enroll(target: URI) {
        val enrollment = DeviceEnrollment(applicationContext)
        // Enrollment goes to the build's enrollment server, or to the public server when that
        // constant is empty; the callback is moved onto the UI thread before any dialog or
        // activity starts.
        enrollment.prepare(BuildConfig.ENROLLMENT_SERVER.ifEmpty { publicServer }, target) { result ->
            runOnUiThread {
                when (result) {
                    DeviceEnrollment.Result.READY -> {
                        val consent = VpnService.prepare(this)
                        // prepare returns null once the user has consented; otherwise the answer
                        // comes back in onActivityResult under VPN_REQUEST.
                        if (consent == null) tunnelUp(target) else startActivityForResult(consent, VPN_REQUEST)
                    }
                    // Nothing polls: after approval the user submits the server again, which runs
                    // enroll once more.
                    DeviceEnrollment.Result.WAITING -> message(
                        "Ellenőrző kód: ${enrollment.verificationCode}\n" +
                            "A szerver adminisztrátora ugyanezt a kódot látja; jóváhagyás után válaszd újra a Szerver menüt."
                    )
                    DeviceEnrollment.Result.REJECTED -> message("A szerver elutasította ezt az eszközt.")
                    DeviceEnrollment.Result.OFFLINE -> message("A szerver nem érhető el.")
                }
            }
        }
    }

    /**
     * connect blocks, so it runs off the UI thread; the page loads only if connect returns without
     * throwing, otherwise inBackground shows the error.
     */
    private fun tunnelUp(target: URI) = inBackground {
        EmbeddedVpn.get(this).connect()
        runOnUiThread { web.loadUrl(target.toString()) }
    }

    private fun update() = inBackground {
        val update = AppUpdate(this)
        val newer = update.download(publicServer)
        // install with UPDATE_REQUEST may first open the install-permission settings, whose return
        // is handled in onActivityResult.
        runOnUiThread { if (newer) update.install(UPDATE_REQUEST) else message("Nincs újabb verzió.") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from those settings, the install is retried only if the permission is now granted;
        // resultCode is not consulted.
        if (requestCode == UPDATE_REQUEST && Build.VERSION.SDK_INT >= 26 && packageManager.canRequestPackageInstalls()) {
            AppUpdate(this).install(UPDATE_REQUEST)
        }
        // The target is read again from preferences because the consent intent carries none; a
        // refused consent leaves the tunnel down.
        if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) storedServer()?.let(::tunnelUp)
    }

    private fun message(text: String) {
        AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK", null).show()
    }

    /** Háttérszálon futtatja a munkát; a hiba üzenete a UI szálon jelenik meg. */
    private fun inBackground(fail: (String) -> Unit = ::message, work: () -> Unit) = Thread {
        // Only Exceptions are caught, and one without a message is shown by its class name. Each
        // call starts a new thread, so two jobs can overlap.
        try {
            work()
        } catch (e: Exception) {
            runOnUiThread { fail("Hiba: ${e.message ?: e.javaClass.simpleName}") }
        }
    }.start()

    companion object {
        const val MENU_PRINTER = 1
        const val MENU_SERVER = 2
        const val MENU_UPDATE = 3
        // These request codes tell the update and VPN results apart in onActivityResult.
        private const val UPDATE_REQUEST = 10
        private const val VPN_REQUEST = 11
    }
}
