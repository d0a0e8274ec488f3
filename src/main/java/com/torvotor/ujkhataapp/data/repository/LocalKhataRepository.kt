package com.torvotor.ujkhataapp.data.repository

/**
 * Log tag; matches the literal in LocalKhataExceptionHandler.
 */
private const val TAG = "LocalKhataRepo"
