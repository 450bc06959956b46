/*
 * Downloads an update package from an HTTPS origin into the app's cache and accepts it only when
 * PackageManager reports the same package name, the same signer set and a higher version code than
 * the installed app. It later hands the cached file to the system installer through a content URI.
 * download and install share the fixed cache file, so install needs that file to exist, and a
 * download that returns true leaves it behind.
 */
package hu.ixveria.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class AppUpdate(private val activity: Activity) {

    private val downloaded = File(activity.cacheDir, FILE_NAME)

    /** A visszaadott érték csak akkor igaz, ha az ellenőrzött csomag egyező aláírású és
     * újabb verziókódú build. */
    fun download(origin: String): Boolean {
        val url = URL("${origin.trimEnd('/')}/app/ixveria.apk")
        require(url.protocol == "https")
        val connection = url.openConnection() as HttpsURLConnection
        // Bytes go to a uniquely named temp file first, so a failed or rejected transfer never
        // overwrites the previously accepted package; after a successful rename, the delete in
        // finally finds nothing left to remove.
        val partial = File.createTempFile("apk-update-", ".apk", activity.cacheDir)
        try {
            // With redirects off, any 3xx reply fails the HTTP 200 check below instead of being
            // followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            check(connection.contentType?.substringBefore(';') == MIME_TYPE)
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        total += read
                        // Caps the body at 100 MiB (104,857,600 bytes); the check runs before each
                        // write, so the excess never reaches disk.
                        check(total <= 100L * 1024 * 1024)
                        output.write(buffer, 0, read)
                    }
                    // A negative length means the server sent none; otherwise a truncated or
                    // overlong body fails here.
                    check(connection.contentLengthLong < 0 || total == connection.contentLengthLong)
                }
            }
            // A mismatched name or signer set makes isNewerBuild throw rather than return false,
            // so only an equal or older version code reaches this branch, which also discards any
            // earlier accepted package.
            if (!isNewerBuild(partial)) {
                downloaded.delete()
                return false
            }
            check(partial.renameTo(downloaded))
            return true
        } finally {
            connection.disconnect()
            partial.delete()
        }
    }

    /** Ellenőrzi, hogy a letöltött csomag neve és aláírói egyeznek-e a telepítettével;
     * igaz, ha a verziókódja nagyobb a telepítettnél. */
    private fun isNewerBuild(file: File): Boolean {
        val manager = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val installed = manager.getPackageInfo(activity.packageName, flags)
        val downloaded = requireNotNull(manager.getPackageArchiveInfo(file.path, flags))
        check(downloaded.packageName == installed.packageName)
        val installedSigners = signers(installed)
        // Requiring a non-empty installed set stops two empty sets from matching; comparing sets
        // makes signer order irrelevant.
        check(installedSigners.isNotEmpty() && signers(downloaded) == installedSigners)
        return if (Build.VERSION.SDK_INT >= 28)
            downloaded.longVersionCode > installed.longVersionCode
        else @Suppress("DEPRECATION") (downloaded.versionCode > installed.versionCode)
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<android.content.pm.Signature> =
        if (Build.VERSION.SDK_INT >= 28)
            info.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        else info.signatures?.toSet().orEmpty()

    fun install(permissionRequest: Int) {
        check(downloaded.isFile)
        // API 26+: engedély hiányában a rendszer beállítási képernyőjét nyitjuk meg.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            // Nothing is installed in this call; install has to be called again once the user
            // grants the permission.
            activity.startActivityForResult(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
                permissionRequest,
            )
            return
        }
        // Resolves only if a provider with the authority package name plus .updates serves the
        // cached file under FILE_NAME.
        val uri = Uri.parse("content://${activity.packageName}.updates/$FILE_NAME")
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME_TYPE)
            clipData = ClipData.newRawUri(FILE_NAME, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    companion object {
        const val FILE_NAME = "ixveria-update.apk"
        const val MIME_TYPE = "application/vnd.android.package-archive"
    }
}
