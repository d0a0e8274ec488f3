/*
 * Defines four tab identifiers for the shop screens.
 */
package com.torvotor.ujkhataapp.presentation.shop

enum class ShopTab { HOME, STOCK, BILLS, REPORTS }
