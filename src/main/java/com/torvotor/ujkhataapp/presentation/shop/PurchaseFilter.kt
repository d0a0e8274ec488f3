package com.torvotor.ujkhataapp.presentation.shop

/**
 * Filter chips of the purchases list; ordinals follow the order of declaration.
 */
internal enum class PurchaseFilter { ALL, CUSTOMER, DEALER, DUE }
