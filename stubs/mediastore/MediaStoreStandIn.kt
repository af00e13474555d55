/*
 * Stand-in for Android's media provider (MediaStore, authority "media") on a host that has none
 * (Robolectric). Image and video rows live in memory, one file per row under filesDir/media. A video
 * file is the stand-in camera stream's WAV master, which gives the row its duration.
 */
package com.cydelor.lbf.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore
import java.io.File
import javax.sound.sampled.AudioSystem

class MediaStoreStandIn : ContentProvider() {
    /** Rows by collection ("images", "video"), then by id. */
    private val tables = mutableMapOf<String, MutableMap<Long, ContentValues>>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments[1]) { linkedMapOf() }

    private fun file(uri: Uri, id: Long) =
        File(context!!.filesDir, "media/${uri.pathSegments[1]}/$id").apply { parentFile!!.mkdirs() }

    /** Rows matching the item uri's id and a selection of "column = ?" tests joined by " OR ". */
    @Synchronized private fun match(uri: Uri, sel: String?, args: Array<String>?) = table(uri).filter { (id, row) ->
        (uri.pathSegments.size < 4 || id == ContentUris.parseId(uri)) && (sel == null || sel.split(" OR ")
            .withIndex().any { (i, t) -> row.getAsString(t.substringBefore('=').trim()) == args!![i] })
    }

    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        table(uri)[id] = ContentValues(values).apply {
            put(MediaColumns._ID, id)
            put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(cols).apply { match(uri, sel, args).values.forEach { r -> addRow(cols!!.map { r.get(it) }) } }

    @Synchronized override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?): Int =
        match(uri, sel, args).onEach { (id, row) ->
            row.putAll(values)
            // Finishing an image fills its size, and a video its duration, as the media scanner would.
            if (values!!.getAsInteger(MediaColumns.IS_PENDING) == 0) {
                if (uri.pathSegments[1] == "images") {
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file(uri, id).path, o)
                    row.put(MediaColumns.WIDTH, o.outWidth); row.put(MediaColumns.HEIGHT, o.outHeight)
                } else {
                    // A file that is no WAV gets no duration.
                    runCatching { AudioSystem.getAudioFileFormat(file(uri, id)) }.onSuccess {
                        row.put(MediaColumns.DURATION, (it.frameLength * 1000L / it.format.frameRate).toLong())
                    }
                }
            }
        }.size

    @Synchronized override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int =
        match(uri, sel, args).keys.onEach { table(uri).remove(it); file(uri, it).delete() }.size

    override fun getType(uri: Uri): String? =
        match(uri, null, null).values.firstOrNull()?.getAsString(MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri, ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * ContentResolver.loadThumbnail asks here for an image at the size in EXTRA_SIZE: the image
     * scaled, or a plain frame for a video. Without EXTRA_SIZE the item's own file opens.
     */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor {
        val p = opts?.getParcelable(ContentResolver.EXTRA_SIZE, Point::class.java)
            ?: return super.openTypedAssetFile(uri, mimeTypeFilter, opts)!!
        val id = ContentUris.parseId(uri)
        val bmp = if (uri.pathSegments[1] == "images") {
            ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file(uri, id).path), p.x, p.y)
        } else Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888)
        val out = File(context!!.cacheDir, "thumb_${uri.pathSegments[1]}_${id}_${p.x}x${p.y}.jpg")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
        return AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    companion object {
        /** Registers the stand-in with Robolectric (test class path only) before an activity starts. */
        fun register() {
            Class.forName("org.robolectric.Robolectric")
                .getMethod("setupContentProvider", Class::class.java, String::class.java)
                .invoke(null, MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        }
    }
}
