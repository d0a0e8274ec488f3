/*
 * Logs any uncaught coroutine failure in its context under the tag LocalKhataRepo, and does
 * nothing else, so the error goes no further.
 */
package com.torvotor.ujkhataapp.data.repository

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

internal class LocalKhataExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("LocalKhataRepo", "write failed", exception)
    }
}
