package com.torvotor.ujkhataapp.presentation.shop

/**
 * Private to this file; ordinals follow the order of declaration.
 */
private enum class PurchaseFilter { ALL, CUSTOMER, DEALER, DUE }
