/*
 * Robolectric tests of AlbumRepository against the media store that MediaStoreStandIn.register()
 * sets up before each test. A published JPEG is listed with its name, folder and a positive added
 * time until it is deleted. A rename moves both a photo and a video into the new album's folders.
 * A rename journal placed in the lbf_album preferences is reported as pending by a newly built
 * repository, and resumeRename finishes it.
 */
package com.cydelor.lbf

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.lbf.stubs.MediaStoreStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlbumRepositoryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A real 4×3 JPEG, encoded once per test instance, so publishPhoto gets decodable image bytes.
     */
    private val jpeg = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Before fun register() = MediaStoreStandIn.register()

    @Test fun publishedPhotoIsListedInAlbumFolderUntilDeleted() {
        val repo = AlbumRepository(ctx)
        val uri = repo.publishPhoto(jpeg, "LBF_1.jpg", "d")
        val item = repo.list().single()
        assertEquals(uri, item.uri)
        assertEquals("LBF_1.jpg", item.name)
        assertEquals(AlbumNames.photoDir("My Album"), item.path)
        assertTrue(item.addedS > 0)
        assertTrue(repo.delete(item))
        assertTrue(repo.list().isEmpty())
    }

    @Test fun renameMovesEveryItem() {
        val repo = AlbumRepository(ctx)
        repo.publishPhoto(jpeg, "p.jpg")
        repo.publishVideo(File(ctx.cacheDir, "v.mp4").apply { writeBytes(ByteArray(8)) })
        // The surrounding spaces are dropped, and rename returns the name it actually applied.
        assertEquals("Trip", repo.rename("  Trip "))
        assertEquals("Trip", repo.albumName)
        assertEquals(
            setOf(AlbumNames.photoDir("Trip"), AlbumNames.videoDir("Trip")), repo.list().map { it.path }.toSet()
        )
    }

    @Test fun resumeCompletesJournaledRename() {
        val repo = AlbumRepository(ctx)
        // The URI's last path segment is the numeric id written into the journal's pending list
        // below.
        val id = repo.publishPhoto(jpeg, "p.jpg").lastPathSegment!!
        ctx.getSharedPreferences("lbf_album", Context.MODE_PRIVATE).edit()
            .putString("journal", """{"from":"My Album","to":"Trip","pending":[["i",$id]]}""").apply()
        // The journal is stored before this second instance is constructed, so it reports the
        // rename as pending from the start.
        val again = AlbumRepository(ctx)
        assertTrue(again.renamePending)
        again.resumeRename()
        assertFalse(again.renamePending)
        assertEquals("Trip", again.albumName)
        assertEquals(AlbumNames.photoDir("Trip"), again.list().single().path)
    }
}
