// Stand-in for com.google.firebase:firebase-firestore (DocumentSnapshot, QuerySnapshot,
// SnapshotMetadata, FirebaseFirestoreException, Exclude, IgnoreExtraProperties), which Maven
// Central does not serve.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(private val path: String, internal val fields: Map<String, Any?>?) {

    val id: String get() = path.substringAfterLast('/')

    /** The stand-in is the server, so no snapshot comes from a cache. */
    val metadata = SnapshotMetadata(isFromCache = false)

    fun exists(): Boolean = fields != null

    fun getString(field: String): String? = fields?.get(field) as String?

    fun getBoolean(field: String): Boolean? = fields?.get(field) as Boolean?

    fun getLong(field: String): Long? = (fields?.get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (fields?.get(field) as Number?)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = fields?.get(field) as Timestamp?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, PERMISSION_DENIED }
}

/** Marks a property that is not stored. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

/** Stored fields the class lacks are skipped. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
