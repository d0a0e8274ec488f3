package com.torvotor.ujkhataapp.presentation.shop

/**
 * Ordinals follow the declaration order.
 */
internal enum class BillFilter { ALL, DUE, PAID, ESTIMATES }
