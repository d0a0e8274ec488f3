// Stand-in for com.google.firebase:firebase-firestore (FirebaseFirestore), which Maven Central does
// not serve: a working in-memory document store. Writes apply at once; snapshot listeners run on
// the main thread, once on registration and again whenever a document they watch changes.
// Tests start from an empty store with clearPersistence() and write documents with set().
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    private val lock = Any()
    /** Documents by full path, e.g. "users/u1/Khata/c1"; sorted, so a collection reads in id order. */
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch<*>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun collection(path: String): CollectionReference = CollectionReference(this, path.trim('/'))

    fun document(path: String): DocumentReference = DocumentReference(this, path.trim('/'))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Drops every document and listener, leaving an empty store. */
    fun clearPersistence(): Task<Void> {
        synchronized(lock) {
            docs.clear()
            watches.onEach { it.active = false }.clear()
        }
        return Tasks.forResult(null)
    }

    internal fun read(path: String): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(path, docs[path]) }

    internal fun query(collectionPath: String): QuerySnapshot = synchronized(lock) {
        QuerySnapshot(docs.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, data) -> DocumentSnapshot(path, data) })
    }

    /** Applies the writes together (a null map deletes) and tells the listeners whose data changed. */
    internal fun commit(writes: List<Pair<String, Map<String, Any?>?>>): Task<Void> {
        if (writes.size > MAX_WRITES) {
            return Tasks.forException(FirebaseFirestoreException(
                "INVALID_ARGUMENT: maximum $MAX_WRITES writes allowed per request",
                FirebaseFirestoreException.Code.INVALID_ARGUMENT))
        }
        synchronized(lock) {
            val changed = writes.mapNotNull { (path, data) ->
                @Suppress("UNCHECKED_CAST")
                val new = data?.let { normalize(it) as Map<String, Any?> }
                val old = if (new == null) docs.remove(path) else docs.put(path, new)
                path.takeIf { old != new }
            }
            watches.filter { w -> changed.any(w::covers) }.forEach { it.fire() }
        }
        return Tasks.forResult(null)
    }

    internal fun <T> watch(path: String, collection: Boolean, listener: EventListener<T>, take: () -> T): ListenerRegistration {
        val w = Watch(path, collection, listener, take)
        synchronized(lock) {
            watches += w
            w.fire()
        }
        return ListenerRegistration {
            w.active = false
            synchronized(lock) { watches -= w }
        }
    }

    private inner class Watch<T>(
        val path: String,
        val collection: Boolean,
        val listener: EventListener<T>,
        val take: () -> T,
    ) {
        @Volatile var active = true

        fun covers(docPath: String) =
            if (collection) docPath.substringBeforeLast('/') == path else docPath == path

        /** Takes the snapshot now and hands it over on the main thread. */
        fun fire() {
            val snapshot = take()
            main.post { if (active) listener.onEvent(snapshot, null) }
        }
    }

    companion object {
        private const val MAX_WRITES = 500
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        /** Stores numbers as Long or Double and dates as Timestamp, as Firestore does. */
        private fun normalize(value: Any?): Any? = when (value) {
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            is Date -> Timestamp(value)
            is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalize(v) }
            is List<*> -> value.map(::normalize)
            else -> value
        }
    }
}
