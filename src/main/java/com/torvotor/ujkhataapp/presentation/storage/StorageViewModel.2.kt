package com.torvotor.ujkhataapp.presentation.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared top-level so only one DataStore opens "ujkhata_storage"; two active instances on one
 * file throw.
 */
internal val Context.storageStore: DataStore<Preferences> by preferencesDataStore(name = "ujkhata_storage")

private const val TAG = "StorageViewModel"
const val FUNCTIONS_REGION = "asia-south1"

const val PLAN_CLOUD = "cloud"
const val PLAN_PHONE = "phone"

val PHONE_PRICE: Int = 50
val CLOUD_PRICE: Int = 100

/**
 * Built from CLOUD_PRICE, giving "₹100/month".
 */
val CLOUD_PLAN_PRICE: String = "₹${CLOUD_PRICE}/month"
val PHONE_PLAN_PRICE: String = "₹${PHONE_PRICE}/month"
