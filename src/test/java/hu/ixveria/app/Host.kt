package hu.ixveria.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/**
 * The README's start, not a test: the host's part of one run under Robolectric. It starts the
 * public-server stand-in and points the public_server setting at it, pairs the printer stand-in,
 * launches MainActivity and prints what it shows. `mvn -q test -Dtest=Host`
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun start() = PublicServerStandIn().use { server ->
        RuntimeEnvironment.getApplication().getSharedPreferences("ixveria", 0).edit()
            .putString("public_server", server.origin).commit()
        PrinterStandIn(protocol = false).pair("DPP-250", "00:11:22:33:44:55")
        val activity = startMain()
        val menu = RoboMenu(activity).also(activity::onCreateOptionsMenu)
        println("${activity.title}: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Menü: " + (0 until menu.size()).joinToString { "${menu.getItem(it).title}" })
    }
}
