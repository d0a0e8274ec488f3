package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Label of the customer card's address/GSTIN toggle button: "+ Address & GSTIN" while
 * collapsed, "Hide address & GSTIN" while [showMoreCustomer] is expanded.
 */
internal class AddressToggleLabel(private val showMoreCustomer: MutableState<Boolean>) { @Composable operator fun RowScope.invoke() { Text(
    if (showMoreCustomer.value) t("Hide address & GSTIN", "पता और GSTIN छिपाएँ", "Pata aur GSTIN chhupayein")
    else t("+ Address & GSTIN", "+ पता और GSTIN", "+ Pata aur GSTIN")
) } }
