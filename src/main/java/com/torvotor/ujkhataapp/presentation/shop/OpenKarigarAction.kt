/*
 * Packages navigation to one karigar's shop screen as a () -> Unit value that can be passed where
 * a click lambda is expected. The route is built from the captured karigar's id each time it is
 * invoked.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.navigation.NavController

import com.torvotor.ujkhataapp.data.model.Karigar
import com.torvotor.ujkhataapp.presentation.navigation.Screen

internal class OpenKarigarAction(private val navController: NavController, private val karigar: Karigar) : () -> Unit {
            override fun invoke() { navController.navigate(Screen.ShopKarigar.route(karigar.id)) }
        }
