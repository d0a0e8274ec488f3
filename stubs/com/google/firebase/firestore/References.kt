// Stand-in for com.google.firebase:firebase-firestore (CollectionReference, DocumentReference,
// WriteBatch, ListenerRegistration, EventListener, Source), which Maven Central does not serve.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** Where a read is served from; the stand-in is its own server, so both read the same store. */
enum class Source { DEFAULT, SERVER }

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {

    /** A new document with a random 20-character id. */
    fun document(): DocumentReference =
        document(String(CharArray(20) { ID_CHARS[Random.nextInt(ID_CHARS.length)] }))

    fun document(id: String): DocumentReference = DocumentReference(db, "$path/$id")

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<QuerySnapshot> = Tasks.forResult(db.query(path))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch(path, true, listener) { db.query(path) }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String): CollectionReference = CollectionReference(db, "$path/$name")

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(path to data))

    fun delete(): Task<Void> = db.commit(listOf(path to null))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.read(path))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch(path, false, listener) { db.read(path) }
}

/** Collects writes and commits them together. */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Pair<String, Map<String, Any?>?>>()

    fun set(ref: DocumentReference, data: Map<String, Any?>): WriteBatch = apply { writes += ref.path to data }

    fun delete(ref: DocumentReference): WriteBatch = apply { writes += ref.path to null }

    fun commit(): Task<Void> = db.commit(writes.toList())
}
