package com.torvotor.ujkhataapp.presentation.shop

/**
 * Visible only within this file; ordinals follow the declaration order.
 */
private enum class BillFilter { ALL, DUE, PAID, ESTIMATES }
