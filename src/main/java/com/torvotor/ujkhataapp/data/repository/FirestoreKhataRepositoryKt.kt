package com.torvotor.ujkhataapp.data.repository

/**
 * Kept below Firestore's limit of 500 operations per write batch.
 */
private const val BATCH_LIMIT = 400
private const val TAG = "FirestoreKhataRepo"
