// Stand-in for the document provider behind the system's file picker (a cloud drive's, say): documents
// are files in a folder of this machine, the JVM setting qsms.documents (a new temporary folder when unset);
// one that the user stopped sharing refuses access.
package co.veldatec.qsms.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.Files

class Documents : ContentProvider() {
    companion object {
        const val AUTHORITY = "co.veldatec.qsms.phone.documents"
        val dir: File by lazy {
            System.getProperty("qsms.documents")?.let { File(it).apply { mkdirs() } }
                ?: Files.createTempDirectory("qsms-documents").toFile()
        }
        val refused = mutableSetOf<String>()
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
        fun file(name: String) = File(dir, name)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val name = uri.lastPathSegment!!
        if (name in refused) throw SecurityException("Access to $name was withdrawn.")
        return ParcelFileDescriptor.open(file(name), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri) = "application/json"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
