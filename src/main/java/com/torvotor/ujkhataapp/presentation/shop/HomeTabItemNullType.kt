/*
 * Content-type function that returns null for every invoice.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.Invoice

val HomeTabItemNullType: (Invoice) -> Any? = { null }
