/*
 * Click action that passes its context and customer due to remind when invoked.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import com.torvotor.ujkhataapp.core.utils.CustomerDue

internal class RemindAction(
    private val context: Context,
    private val due: CustomerDue,
) : () -> Unit {
    override fun invoke() {
        remind(context, due)
    }
}
