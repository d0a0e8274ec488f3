package com.torvotor.ujkhataapp.presentation.customers

/** Default `contentType` for [androidx.compose.foundation.lazy.LazyListScope.items]: every item maps to null. */
internal val NullContentType: (Any?) -> Any? = { null }
