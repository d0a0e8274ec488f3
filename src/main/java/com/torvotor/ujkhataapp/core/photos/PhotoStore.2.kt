package com.torvotor.ujkhataapp.core.photos

/**
 * Log tag for this file; private, so other files keep their own.
 */
private const val TAG = "PhotoStore"
