package com.torvotor.ujkhataapp.core.photos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Log tag for this file; private, so other files keep their own.
 */
private const val TAG = "PhotoStore"

/**
 * Offline-first photo store backed by R2.
 *  - Local: app-private files (filesDir) = the offline cache.
 *  - One "photo" = one file (the compressed full-size image).
 *  - photoId = a UUID.
 *  - Transfers go device <-> R2 via signed URLs obtained from the "photoUrl" Cloud Function,
 *    which also performs cloud deletes. Deletes are queued with a ".delete" marker and retried
 *    until they succeed.
 */
object PhotoStore {

    private const val TARGET_MAX_BYTES = 400 * 1024  // 400 KB
    private const val MAX_SIDE = 1600                // longest edge after decoding
    private const val BEST_QUALITY = 92
    private const val LOWEST_QUALITY = 65

    private lateinit var appContext: Context
    /**
     * SupervisorJob keeps one failed launch, e.g. "Not signed in", from cancelling the others; the
     * handler only logs it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO +
        CoroutineExceptionHandler { _, e -> Log.e(TAG, "background", e) })

    // Serializes processQueue(): retries and newly queued work can overlap.
    private val queueLock = Mutex()

    /**
     * Must run before any other call, or appContext throws as uninitialized.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    // --- internals -------------------------------------------------------

    private val functions: FirebaseFunctions
        get() = FirebaseFunctions.getInstance("asia-south1")

    private fun uid(): String = FirebaseAuth.getInstance().currentUser?.uid
        ?: error("Not signed in")

    /**
     * Files live under a per-user folder and every path helper throws when nobody is signed in.
     */
    private fun dir(): File = File(appContext.filesDir, "photos/${uid()}").apply { mkdirs() }

    /** Only accept canonical UUIDs in file paths. */
    private fun isValidId(id: String): Boolean = runCatching { UUID.fromString(id) }.isSuccess

    fun fileFor(photoId: String): File = File(dir(), "$photoId.jpg")
    private fun uploadMarker(photoId: String): File = File(dir(), "$photoId.pending")
    private fun deleteMarker(photoId: String): File = File(dir(), "$photoId.delete")

    // --- local work ------------------------------------------------------

    /**
     * Loads a chosen image, downscales + compresses it to ≤ [TARGET_MAX_BYTES] JPEG, saves it in
     * the local cache, and returns its photoId. Uploads happen later via [queueUpload].
     */
    suspend fun importFromUri(uri: Uri): String = withContext(Dispatchers.IO) {
        val bitmap = decodeScaled(uri)
        val bytes = compress(bitmap)
        val id = UUID.randomUUID().toString()
        val dest = fileFor(id)
        // Write-then-rename so a crash mid-write never leaves a corrupt "photoId.jpg" behind.
        val tmp = File(dest.parentFile, "$id.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(dest)) error("Could not save photo")
        Log.d(TAG, "saved $id: ${bytes.size / 1024} KB")
        id
    }

    /**
     * Consumes the bitmap: the finally block always recycles source, so callers must not use it
     * after this returns or throws.
     */
    private fun compress(source: Bitmap): ByteArray {
        // Step down the dimensions until some quality in range fits the byte budget.
        var current = source
        try {
            while (true) {
                val q = BEST_QUALITY
                val direct = encode(current, q)
                // Checks the best quality first so the search is skipped when it already fits.
                if (direct.size <= TARGET_MAX_BYTES) return direct
                // Binary-search the quality that fits the budget.
                var lo = LOWEST_QUALITY; var hi = BEST_QUALITY
                var result: ByteArray? = null
                // Quality range 65..92 takes at most 5 encodes, e.g. mids 78, then 85 or 71, and
                // so on, keeping the highest quality that fits.
                while (lo <= hi) {
                    val mid = (lo + hi) / 2
                    val bytes = encode(current, mid)
                    if (bytes.size <= TARGET_MAX_BYTES) {
                        result = bytes            // fits; try higher quality
                        lo = mid + 1
                    } else {
                        hi = mid - 1
                    }
                }
                if (result != null) return result
                // Even minimum quality is too big: shrink the bitmap and retry.
                if (maxOf(current.width, current.height) > 800) {
                    // Each pass cuts both sides by 15%, e.g. 1600 → 1360 → 1156 → 982 → 835 → 709,
                    // stopping once the longest side is 800 or less.
                    val scale = 0.85f
                    val smaller = Bitmap.createScaledBitmap(
                        current, (current.width * scale).toInt(), (current.height * scale).toInt(), true)
                    // Only intermediate copies are recycled here; source is recycled once, in
                    // finally.
                    if (current !== source) current.recycle()
                    current = smaller
                } else {
                    // At 800 px or less the result is returned even if it is still over
                    // TARGET_MAX_BYTES.
                    return encode(current, LOWEST_QUALITY)
                }
            }
        } finally {
            if (current !== source) current.recycle()
            source.recycle()
        }
    }

    private fun encode(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().use { baos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            baos.toByteArray()
        }

    /** Decode straight to ~[MAX_SIDE] px using the platform decoder. */
    private fun decodeScaled(uri: Uri): Bitmap {
        val resolver = appContext.contentResolver
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                val w = info.size.width; val h = info.size.height
                // Capped at 1 so small images are never upscaled, e.g. 4000x3000 gives 0.4, so
                // 1600x1200; coerceAtLeast(1) keeps very thin images from reaching 0 px.
                val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(w, h))
                decoder.setTargetSize((w * scale).toInt().coerceAtLeast(1),
                    (h * scale).toInt().coerceAtLeast(1))
                // A software bitmap keeps the pixels in app memory for the later scaling and JPEG
                // encoding.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // First pass reads only the dimensions, so no pixels are allocated.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Sampling stops while the decoded side is still at least MAX_SIDE, e.g. 6000 px gives
            // sample 2 (3000 px), then the exact scale below brings it to 1600.
            while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, decodeOpts) }
                ?: error("Could not read image")
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(bmp.width, bmp.height))
            if (scale >= 1f) bmp else Bitmap.createScaledBitmap(
                bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
                .also { bmp.recycle() }
        }
    }

    // --- download (cloud -> device) ---------------------------------------

    /** Ensures the photo is available locally; downloads it from R2 if needed. Returns the file, or null on failure. */
    suspend fun ensureLocal(photoId: String): File? = withContext(Dispatchers.IO) {
        // Only canonical UUIDs become file names, so an id can never add path segments.
        if (!isValidId(photoId)) return@withContext null
        // A photo queued for deletion is never downloaded again.
        if (deleteMarker(photoId).exists()) return@withContext null
        val file = fileFor(photoId)
        if (file.exists()) return@withContext file
        try {
            val url = signedUrl(photoId, "get")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
            }
            try {
                if (conn.responseCode != 200) {
                    Log.w(TAG, "download $photoId: HTTP ${conn.responseCode}")
                    return@withContext null
                }
                val tmp = File(file.parentFile, "$photoId.tmp")
                conn.inputStream.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
                if (!tmp.renameTo(file)) return@withContext null
                file
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "download $photoId failed", e)
            null
        }
    }

    // --- upload (device -> cloud) -----------------------------------------

    /** Marks a local photo for upload and tries immediately; failed uploads stay marked for a retry. */
    fun queueUpload(photoId: String) {
        if (!isValidId(photoId)) return  // never poison the queue with a bad id
        scope.launch {
            if (!fileFor(photoId).exists()) return@launch
            // A deleted photo must never be uploaded.
            if (deleteMarker(photoId).exists()) return@launch
            // createNewFile does nothing if the marker exists, so repeated queueing is harmless.
            uploadMarker(photoId).createNewFile()
            processQueue()
        }
    }

    /** Retries anything still marked pending. */
    fun retryPendingInBackground() {
        scope.launch { processQueue() }
    }

    /**
     * Queues deletion of a photo from the cloud, drops any pending upload and removes the local
     * copy.
     */
    fun delete(photoId: String) {
        if (!isValidId(photoId)) return
        scope.launch {
            // The delete marker is written before the upload marker and file are removed, so a
            // processQueue running meanwhile skips the upload.
            deleteMarker(photoId).createNewFile()
            uploadMarker(photoId).delete()  // drop any pending upload
            fileFor(photoId).delete()
            processQueue()
        }
    }

    /** Removes a never-saved capture. */
    fun discardUnsaved(photoId: String) {
        if (!isValidId(photoId)) return
        scope.launch { fileFor(photoId).delete() }
    }

    private suspend fun processQueue() = queueLock.withLock {
        // Works on one directory snapshot; markers created later are picked up by the processQueue
        // call their creator launches, which waits on queueLock.
        val files = dir().listFiles() ?: return@withLock
        for (marker in files.filter { it.name.endsWith(".pending") }) {
            val photoId = marker.name.removeSuffix(".pending")
            val file = fileFor(photoId)
            // Stale upload markers are dropped, so a deleted photo is never uploaded.
            if (!file.exists() || deleteMarker(photoId).exists()) {
                marker.delete() // photo gone or deleted meanwhile
                continue
            }
            try {
                upload(photoId, file)
                // The marker is removed only after a 2xx response; any exception keeps it for the
                // next run.
                marker.delete()
                Log.d(TAG, "uploaded $photoId")
            } catch (e: Exception) {
                Log.w(TAG, "upload $photoId failed, will retry", e)
            }
        }
        // Cloud deletes: the marker stays until the delete call succeeds.
        for (marker in files.filter { it.name.endsWith(".delete") }) {
            val photoId = marker.name.removeSuffix(".delete")
            try {
                functions.getHttpsCallable("photoUrl")
                    .call(mapOf("photoId" to photoId, "op" to "delete"))
                    .await()
                // Removed only when the callable succeeds, so failed cloud deletes are retried on
                // every later run.
                marker.delete()
                Log.d(TAG, "deleted $photoId from cloud")
            } catch (e: Exception) {
                Log.w(TAG, "cloud delete $photoId failed, will retry", e)
            }
        }
    }

    private suspend fun upload(photoId: String, file: File) {
        val url = signedUrl(photoId, "put")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"; doOutput = true
            connectTimeout = 15000; readTimeout = 60000
            setRequestProperty("Content-Type", "image/jpeg")
            // Sends a fixed Content-Length and streams the file without buffering it in memory.
            setFixedLengthStreamingMode(file.length())
        }
        try {
            conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            val code = conn.responseCode
            // Non-2xx throws so processQueue keeps the pending marker.
            if (code !in 200..299) error("R2 upload HTTP $code")
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun signedUrl(photoId: String, op: String): String {
        val data = functions.getHttpsCallable("photoUrl")
            .call(mapOf("photoId" to photoId, "op" to op))
            .await()
            .data as? Map<*, *> ?: error("Empty response")
        // The callable must return a map whose "url" entry is a String; anything else throws.
        return data["url"] as? String ?: error("No url in response")
    }
}
