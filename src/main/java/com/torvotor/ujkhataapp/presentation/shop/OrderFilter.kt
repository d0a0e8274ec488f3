package com.torvotor.ujkhataapp.presentation.shop

/**
 * Ordinal order follows the declaration order here.
 */
internal enum class OrderFilter { OPEN, READY, DONE, ALL }
