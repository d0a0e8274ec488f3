package com.torvotor.ujkhataapp.data

import com.google.firebase.functions.FirebaseFunctions
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PhotoStoreTest {
    @get:Rule val app = AppStart(email = "photo-${UUID.randomUUID()}@example.com")

    /** HTTP status of the cloud copy, read through the URL the photoUrl function signs. */
    private fun cloudStatus(photoId: String): Int {
        val data = FirebaseFunctions.getInstance("asia-south1").getHttpsCallable("photoUrl")
            .call(mapOf("photoId" to photoId, "op" to "get")).result.data as Map<*, *>
        val conn = URL(data["url"] as String).openConnection() as HttpURLConnection
        return try { conn.responseCode } finally { conn.disconnect() }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @Test
    fun photoQueuedUploadedAndFetchedBack() = runBlocking {
        val id = UUID.randomUUID().toString()
        val bytes = ByteArray(60_000) { (it * 7 % 251).toByte() }
        PhotoStore.fileFor(id).writeBytes(bytes) // as importFromUri leaves a picked photo
        val pending = File(PhotoStore.fileFor(id).parentFile, "$id.pending")

        PhotoStore.queueUpload(id)
        waitFor { cloudStatus(id) == 200 && !pending.exists() }

        // A phone without the file downloads it again.
        PhotoStore.fileFor(id).delete()
        assertArrayEquals(bytes, PhotoStore.ensureLocal(id)!!.readBytes())

        // Deleting removes the local and the cloud copy, and it is never fetched again.
        PhotoStore.delete(id)
        waitFor { cloudStatus(id) == 404 }
        assertNull(PhotoStore.ensureLocal(id))
        assertNull(PhotoStore.ensureLocal("../not-a-photo"))
    }
}
