package com.torvotor.ujkhataapp.presentation.storage

/**
 * Storage screen kis haalat mein khuli hai.
 */
enum class StorageScreenVariant {
    /**
     * valueOf is case-sensitive, so stored names must match this PascalCase exactly.
     */
    FirstTime,
    Manage,
    Expired
}
