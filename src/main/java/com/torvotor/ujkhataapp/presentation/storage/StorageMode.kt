package com.torvotor.ujkhataapp.presentation.storage

/**
 * Data kahan rakha jaaye: device par ya cloud par.
 */
enum class StorageMode {
    /**
     * Only two values, so an exhaustive when must handle both LOCAL and CLOUD.
     */
    LOCAL,
    CLOUD
}
