/*
 * Gives the package installer read-only access to the downloaded update in the cache directory.
 * The requested URI's path is ignored, so any path opens that one file. Every other operation
 * returns null or zero.
 */
package hu.ixveria.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

// A letöltött frissítést csak olvasásra adja át a telepítőnek (content://hu.ixveria.app.updates/…).
class UpdateProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * A missing file makes open throw FileNotFoundException to the caller.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(requireNotNull(context).cacheDir, AppUpdate.FILE_NAME),
        ParcelFileDescriptor.MODE_READ_ONLY,
    )

    override fun getType(uri: Uri) = AppUpdate.MIME_TYPE

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
