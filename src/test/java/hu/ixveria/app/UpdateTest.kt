/*
 * Runs the update menu against a local server that serves APKs from the ixveria.apk.dir directory.
 * Signing data is registered through Robolectric's package manager, since it cannot read
 * signatures from the files. A newer build with the app's signer must reach the installer as a
 * content URI from UpdateProvider, passing through the install-permission settings first. A build
 * that is not newer, another signer or a wrong content type must end in a message instead.
 */
package hu.ixveria.app

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = PublicServerStandIn()
    private val app = RuntimeEnvironment.getApplication()
    private val builds = File(System.getProperty("ixveria.apk.dir")!!)
    /**
     * Used as this app's signer and, where the case matches, as the download's signer.
     */
    private val signer = Signature("30820104")

    @After
    fun stop() = server.close()

    private fun signedBy(signature: Signature) =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signature)) }

    /**
     * Serves [apk]. The host reads its package and version code from the file, but cannot read
     * signatures: the device's part, the signers of the download and of this app, is registered.
     */
    private fun serve(apk: File, signature: Signature) {
        // The package and version come from the real archive; only signingInfo is set here.
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signedBy(signature) }
        server.apk = apk
        // Runs before the APK is served: each apk-update- file in the cache gets this archive
        // info, so the app's check of the downloaded file sees it.
        server.beforeApk = {
            app.cacheDir.listFiles()!!.filter { it.name.startsWith("apk-update-") }
                .forEach { shadowOf(app.packageManager).setPackageArchiveInfo(it.path, info) }
        }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
        app.getSharedPreferences("ixveria", 0).edit().putString("public_server", server.origin + "/").commit()
    }

    @Test
    fun newerBuildWithTheSameSignerGoesToTheInstaller() {
        serve(File(builds, "ixveria-29.apk"), signer)
        // The permission is denied at first, so install opens the settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = startMain()
        shadowOf(activity).clickMenuItem(MainActivity.MENU_UPDATE)
        val settings = activity.nextRequest()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Granting it and returning triggers the retry in onActivityResult.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // The installer intent is the first started activity that carries a MIME type.
        val installer = await { shadowOf(activity).nextStartedActivity?.takeIf { it.type != null } }
        assertEquals(Uri.parse("content://hu.ixveria.app.updates/ixveria-update.apk"), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Reading through the content URI returns exactly the downloaded bytes.
        val served = app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(builds, "ixveria-29.apk").readBytes(), served)
    }

    @Test
    fun sameVersionOtherSignerAndWrongTypeAreRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = startMain()
        val cases = listOf(
            Triple(File(builds, "ixveria.ap_"), signer, "Nincs újabb verzió."),
            Triple(File(builds, "ixveria-29.apk"), Signature("30820105"), "Hiba"),
            Triple(File(builds, "ixveria-29.apk"), signer, "Hiba"),
        )
        for ((index, case) in cases.withIndex()) {
            val (apk, signature, shown) = case
            serve(apk, signature)
            // Only the third case changes the served content type.
            if (index == 2) server.apkType = "application/octet-stream"
            // Reset so each case waits for its own dialog, not an earlier one with the same text.
            ShadowAlertDialog.reset()
            shadowOf(activity).clickMenuItem(MainActivity.MENU_UPDATE)
            awaitDialog(shown)
        }
        // No view intent for the installer was ever started.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }
}
