package com.torvotor.ujkhataapp.data.repository

import android.util.Log

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Streams [col] as a List. Attaches a snapshot listener to [col], maps each
 * document via [map] (null results are dropped), and closes the channel on error.
 */
internal fun <T : Any> listen(
    col: CollectionReference,
    map: (DocumentSnapshot) -> T?,
): Flow<List<T>> = callbackFlow {
    val listener = col.addSnapshotListener { snap, err ->
        if (err != null) {
            Log.e("FirestoreKhataRepo", "listen ${col.path}", err)
            // Closing with err makes collectors receive that exception.
            close(err); return@addSnapshotListener
        }
        // A null snapshot emits an empty list.
        trySend(snap?.documents?.mapNotNull(map) ?: emptyList())
    }
    // Detaches the listener when collection stops or the channel closes.
    awaitClose { listener.remove() }
}
