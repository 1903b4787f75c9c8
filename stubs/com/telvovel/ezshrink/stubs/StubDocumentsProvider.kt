// Stand-in for the phone's storage documents provider, which Robolectric lacks: a small ContentProvider
// over a folder on disk that serves only what EzShrink asks of picked documents and folders.
package com.telvovel.ezshrink.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

/**
 * Document ids are paths under [root] with the volume before ':', as on a phone: "primary:Movies/a.mp4" is
 * root/primary/Movies/a.mp4. Serves a document's display name and size, opening it for reading and
 * writing, and creating and deleting a document in a picked tree.
 */
class StubDocumentsProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        lateinit var root: File

        /** Registers the provider under the phone's storage authority, over [folder]. */
        fun install(folder: File) {
            root = folder
            Robolectric.setupContentProvider(StubDocumentsProvider::class.java, AUTHORITY)
        }

        fun file(documentId: String) = File(root, documentId.replace(':', '/'))
    }

    private fun file(uri: Uri) = file(DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val f = file(uri)
        if (!f.exists()) throw FileNotFoundException(uri.toString())
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(uri)
        if (mode == "r" && !f.exists()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras?.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java) ?: return null
        return when (method) {
            "android:createDocument" -> {
                val id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                file(id).apply { parentFile?.mkdirs() }.createNewFile()
                Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id)) }
            }
            "android:deleteDocument" -> Bundle().also { if (!file(uri).delete()) throw FileNotFoundException(uri.toString()) }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
