/*
 * Test-side stand-in for the host's media store (the gallery): Robolectric has no MediaStore
 * provider, so inserts into it cannot be written. This provider, registered for the "media"
 * authority with Robolectric.setupContentProvider(HostGallery::class.java, MediaStore.AUTHORITY),
 * keeps the images and videos collections as MediaStore does for an app: insert gives a row
 * (pending while IS_PENDING is 1) whose bytes are read and written through the resolver's streams
 * (Robolectric's stream registry: its ParcelFileDescriptors need java.io opened to reflection), update publishes it,
 * delete removes it, and query lists the rows (newest first, published ones when asked with
 * "is_pending = 0") or one row with its name, size and type.
 */
package ru.welvetec.stub.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Shadows

class HostGallery : ContentProvider() {
    /** One item of the gallery: its collection ("images" or "video"), columns and bytes. */
    class Item(val id: Long, val collection: String, val values: ContentValues, val file: File) {
        val relativePath: String? get() = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
        val pending: Boolean get() = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1
    }

    private val dir by lazy { File(context!!.cacheDir, "host-gallery").apply { mkdirs() } }

    override fun onCreate(): Boolean {
        items.clear()
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val collection = collectionOf(uri)
        val id = ++lastId
        val row = ContentValues(values ?: ContentValues())
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 + id)
        if (!row.containsKey(MediaStore.MediaColumns.IS_PENDING)) row.put(MediaStore.MediaColumns.IS_PENDING, 0)
        val item = Item(id, collection, row, File(dir, "$id"))
        items[id] = item
        val itemUri = ContentUris.withAppendedId(collectionUri(collection), id)
        Shadows.shadowOf(context!!.contentResolver).apply {
            registerOutputStreamSupplier(itemUri) { FileOutputStream(item.file) }
            registerInputStreamSupplier(itemUri) { FileInputStream(item.file) }
        }
        return itemUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = items[ContentUris.parseId(uri)] ?: return 0
        values?.let(item.values::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (items.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun getType(uri: Uri): String? = itemOf(uri)?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        val rows = itemOf(uri)?.let(::listOf)
            ?: items.values.filter { it.collection == collectionOf(uri) }
                .filter { selection?.replace(" ", "")?.contains("is_pending=0") != true || !it.pending }
                .sortedByDescending { it.values.getAsLong(MediaStore.MediaColumns.DATE_ADDED) }
        return MatrixCursor(columns).apply {
            rows.forEach { item ->
                addRow(columns.map { column ->
                    when (column) {
                        MediaStore.MediaColumns._ID -> item.id
                        OpenableColumns.SIZE -> item.file.length()
                        else -> item.values.get(column)
                    }
                })
            }
        }
    }

    private fun itemOf(uri: Uri): Item? = uri.lastPathSegment?.toLongOrNull()?.let { items[it] }

    companion object {
        /** The gallery's items, in the order they were added. */
        val items = LinkedHashMap<Long, Item>()
        private var lastId = 0L

        private fun collectionOf(uri: Uri): String = if ("video" in uri.pathSegments) "video" else "images"

        private fun collectionUri(collection: String): Uri =
            if (collection == "video") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
}
