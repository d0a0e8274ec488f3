package com.torvotor.ujkhataapp.presentation.payments

// Default content type for list items: none
@Suppress("FunctionName")
internal fun PaymentsItemsNullContentType(it: Any): Any? = null
