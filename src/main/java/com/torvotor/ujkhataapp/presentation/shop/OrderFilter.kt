package com.torvotor.ujkhataapp.presentation.shop

/**
 * File-private enum; ordinal order follows the declaration order here.
 */
private enum class OrderFilter { OPEN, READY, DONE, ALL }
