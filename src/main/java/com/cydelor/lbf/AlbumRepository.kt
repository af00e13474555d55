/*
 * Lists, publishes, deletes and moves the app's photos and videos in MediaStore, keyed by an album
 * name kept in private SharedPreferences. Reads, publishes, renames and resumes all synchronize on
 * one lock, so a listing never sees a half-applied move. A rename first writes a journal of every
 * item id to SharedPreferences, then moves items one by one and rewrites the journal after each.
 * Only when every item has moved do the new name and legacy flag get stored and the journal get
 * dropped, so resumeRename can finish an interrupted rename on a later launch.
 */
package com.cydelor.lbf

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * MediaStore access for the app's own photos and videos in its album folder.
 *
 * Rename is a journaled multi-item move without transactions: if it is
 * interrupted mid-move, resume completes it. Name collisions at the
 * destination are resolved by suffixing the id.
 */
class AlbumRepository(context: Context) {

    /**
     * Keeps the application context rather than the one passed in, so the repository can outlive
     * the caller.
     */
    private val ctx = context.applicationContext
    private val cr = ctx.contentResolver
    private val prefs = ctx.getSharedPreferences("lbf_album", Context.MODE_PRIVATE)

    val albumName: String get() = prefs.getString("name", "My Album")!!
    /**
     * True from the moment rename writes its journal until runResume moves every item; while true,
     * rename refuses to start another.
     */
    val renamePending: Boolean get() = prefs.contains("journal")

    data class Item(
        val id: Long, val uri: Uri, val video: Boolean, val name: String,
        val addedS: Long, val path: String, val w: Int = 0, val h: Int = 0,
        val durMs: Long = 0
    )

    /** Serializes album reads, publishes and journaled moves. */
    private val lock = Object()

    private val imgCol: Uri get() = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val vidCol: Uri get() = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /** All our items (photos + videos) in the current album, newest first. */
    fun list(): List<Item> = synchronized(lock) {
        val name = albumName
        val out = mutableListOf<Item>()
        // Photos match only the current album's photo folder.
        query(imgCol, video = false, dirs = listOf(AlbumNames.photoDir(name)), out)
        // The legacy video root is included while the album has the default
        // name or once a rename has claimed it.
        val vdirs = buildList {
            add(AlbumNames.videoDir(name))
            // "My Album" is the same default that albumName falls back to.
            if (name == "My Album" || prefs.getBoolean(KEY_LEGACY_CLAIMED, false)) {
                add("Movies/LittleBoyfriend/")
            }
        }
        query(vidCol, video = true, dirs = vdirs, out)
        out.sortedByDescending { it.addedS }
    }

    private fun query(col: Uri, video: Boolean, dirs: List<String>, out: MutableList<Item>) {
        // Builds one RELATIVE_PATH test per folder, joined with OR. For two folders this gives
        // "relative_path = ? OR relative_path = ?", bound to the folders in order.
        val sel = dirs.joinToString(" OR ") { "${MediaStore.MediaColumns.RELATIVE_PATH} = ?" }
        // The extra column appears only for videos, so the cursor has seven columns for videos and
        // six for photos.
        val extra = if (video) arrayOf(MediaStore.Video.Media.DURATION) else emptyArray()
        val cols = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            *extra
        )
        cr.query(col, cols, sel, dirs.toTypedArray(), null)?.use { c ->
            while (c.moveToNext()) {
                // Cursor indices follow the order of cols. Index 6 is read only for videos, where
                // DURATION was requested.
                val id = c.getLong(0)
                out += Item(
                    id = id,
                    uri = ContentUris.withAppendedId(col, id),
                    video = video,
                    name = c.getString(1) ?: "?",
                    addedS = c.getLong(2),
                    path = c.getString(3) ?: "",
                    w = c.getInt(4),
                    h = c.getInt(5),
                    durMs = if (video) c.getLong(6) else 0
                )
            }
        }
    }

    // ---- publish ----

    /** Publish a JPEG into the album. Returns the content Uri. */
    fun publishPhoto(jpeg: ByteArray, displayName: String, description: String? = null): Uri =
        publish(imgCol, displayName, "image/jpeg", AlbumNames::photoDir, description) { it.write(jpeg) }

    /** Publish a (muxed) video file into the album. Returns the content Uri. */
    fun publishVideo(file: File, displayName: String = file.name): Uri =
        publish(vidCol, displayName, "video/mp4", AlbumNames::videoDir, null) { out ->
            file.inputStream().use { it.copyTo(out) }
        }

    private fun publish(
        col: Uri, displayName: String, mime: String,
        dirFor: (String) -> String, description: String?, write: (OutputStream) -> Unit
    ): Uri = synchronized(lock) {
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, dirFor(albumName))
            // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written and
            // the flag is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            // The description is stored only for images, even if a caller passes one for a video.
            if (description != null && col == imgCol) {
                put(MediaStore.Images.Media.DESCRIPTION, description)
            }
        }
        // A null insert result means no row was created, so there is nothing to clean up.
        val uri = cr.insert(col, cv) ?: throw IllegalStateException("MediaStore refused")
        try {
            cr.openOutputStream(uri)!!.use { write(it) }
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            cr.update(uri, done, null, null)
            uri
        } catch (e: Exception) {
            // A failed publish leaves no partial entry behind.
            runCatching { cr.delete(uri, null, null) }
            throw e
        }
    }

    /**
     * True only if the resolver reports at least one deleted row.
     */
    fun delete(item: Item): Boolean = cr.delete(item.uri, null, null) > 0

    // ---- rename: journaled, idempotent scoped-storage move ----

    /**
     * Start a rename. Validates, journals every item to move, then moves them
     * one at a time, updating the journal after each so an interruption is
     * resumable. Returns the new name.
     */
    fun rename(raw: String): String = synchronized(lock) {
        // Validation runs before the pending check, so a bad name fails even while a rename is
        // unfinished.
        val newName = AlbumNames.validate(raw)
        if (renamePending) throw IllegalStateException("A rename is unfinished; it will resume")
        val old = albumName
        // Renaming to the same name returns without writing a journal.
        if (newName == old) return@synchronized newName

        val pending = JSONArray()
        // Each journal entry is a pair such as ["v", 42] or ["i", 7], taken from list() under the
        // old name. The lock is re-entrant, so calling list() here does not block.
        list().forEach { pending.put(JSONArray().put(if (it.video) "v" else "i").put(it.id)) }
        prefs.edit().putString(
            "journal",
            JSONObject().put("from", old).put("to", newName).put("pending", pending).toString()
        ).apply()
        runResume()
        newName
    }

    /** Safe to call on every launch. Completes a rename that was interrupted. */
    fun resumeRename() = synchronized(lock) { if (renamePending) runResume() }

    private fun runResume() {
        // Does nothing when no journal is stored.
        val j = JSONObject(prefs.getString("journal", null) ?: return)
        val newName = j.getString("to")
        val pending = j.getJSONArray("pending")
        var failures = 0
        val remaining = JSONArray() // items that failed to move
        for (i in 0 until pending.length()) {
            val entry = pending.getJSONArray(i)
            val video = entry.getString(0) == "v"
            val id = entry.getLong(1)
            // Example: pending [A,B,C] and B fails. The tail becomes [B,C] after A, then [C,B]
            // after B, then [B] after C. B is retried last on a resume.
            if (!moveOne(video, id, newName)) { failures++; remaining.put(entry) }
            // Journal the tail after every item so a resume picks up exactly here.
            val tail = JSONArray()
            for (k in (i + 1) until pending.length()) tail.put(pending.getJSONArray(k))
            for (k in 0 until remaining.length()) tail.put(remaining.getJSONArray(k))
            j.put("pending", tail)
            prefs.edit().putString("journal", j.toString()).apply()
        }
        // The name, the legacy flag and the journal removal go in one edit, so the new name is
        // never stored while items are still pending.
        if (failures == 0) {
            prefs.edit().putString("name", newName)
                .putBoolean(KEY_LEGACY_CLAIMED, true)
                .remove("journal").apply()
        } else {
            // Keep the journal so a later resume retries only what's left.
            j.put("pending", remaining)
            prefs.edit().putString("journal", j.toString()).apply()
            // The journal stays, so renamePending remains true and a later resumeRename retries
            // only the failed items.
            throw IllegalStateException("$failures item(s) couldn't be moved; will retry")
        }
    }

    /**
     * Move one item into `to`. An item that is gone or already sits in the
     * destination folder counts as done.
     */
    private fun moveOne(video: Boolean, id: Long, to: String): Boolean {
        val col = if (video) vidCol else imgCol
        val uri = ContentUris.withAppendedId(col, id)
        val destDir = if (video) AlbumNames.videoDir(to) else AlbumNames.photoDir(to)

        // Current path and display name of the item, or null if it can't be read.
        val present: Pair<String?, String?>? = cr.query(
            uri,
            arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME),
            null, null, null
        )?.use { c -> if (c.moveToFirst()) c.getString(0) to c.getString(1) else null }

        // A missing row or an empty cursor counts as done, so deleted items do not block the
        // rename.
        if (present == null) return true  // source gone
        // Makes a repeated move a no-op, which lets resume run over items that already moved.
        if (present.first == destDir) return true  // already there

        // Try the plain name first; if that fails, retry with the id appended.
        if (moveOneAttempt(uri, destDir, null)) return true
        val name = present.second!!
        // With no dot in the name, both the stem and the whole name are the same string and ext is
        // empty. "IMG.jpg" with id 42 becomes "IMG_42.jpg", and "clip" becomes "clip_42".
        val stem = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        return moveOneAttempt(uri, destDir, "${stem}_$id" + if (ext.isEmpty()) "" else ".$ext")
    }

    /** Update path (+ optional forced name), verify it landed at destDir. */
    private fun moveOneAttempt(uri: Uri, destDir: String, forceName: String?): Boolean = try {
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, destDir)
            if (forceName != null) put(MediaStore.MediaColumns.DISPLAY_NAME, forceName)
        }
        // Zero updated rows counts as failure without re-querying.
        if (cr.update(uri, cv, null, null) <= 0) {
            false
        } else {
            // A move counts only if a fresh read shows the item in destDir, not just a non-zero
            // update count.
            cr.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)
                ?.use { it.moveToFirst() && it.getString(0) == destDir } ?: false
        }
    } catch (e: Exception) {
        // Any exception from the update or the query is reported as a failed attempt, which lets
        // moveOne try the id-suffixed name.
        false
    }

    private companion object {
        /**
         * Once set by a successful rename, list() keeps including the legacy video folder
         * regardless of the album name.
         */
        const val KEY_LEGACY_CLAIMED = "legacyClaimed"
    }
}
