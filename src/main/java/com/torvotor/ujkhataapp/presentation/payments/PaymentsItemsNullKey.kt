package com.torvotor.ujkhataapp.presentation.payments

// Default content type for list items: none
@Suppress("FunctionName")
internal fun PaymentsItemsNullKey(it: Any): Any? = null
