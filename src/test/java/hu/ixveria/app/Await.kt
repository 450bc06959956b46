package hu.ixveria.app

import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the main looper until [value] gives something: the app's background jobs post there. */
fun <T : Any> await(value: () -> T?): T {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("Not shown; the newest dialog says: ${dialogMessage()}")
}

fun dialogMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

/** The newest dialog's message, once it holds [text]. */
fun awaitDialog(text: String): String = await { dialogMessage()?.takeIf { text in it } }

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.webView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The next activity that the app starts for a result, past its own Bluetooth permission request. */
fun MainActivity.nextRequest(): ShadowActivity.IntentForResult = await {
    shadowOf(this).nextStartedActivityForResult?.takeUnless { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
}
