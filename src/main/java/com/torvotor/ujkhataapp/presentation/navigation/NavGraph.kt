/*
 * Builds the app's single navigation host. It maps each Screen route to a composable and passes
 * each one the shared view models plus the NavHostController that screens use to move on. Default
 * slide-and-fade transitions are built once and apply to every destination except Login, which
 * uses its own fades. Route arguments are read from each back stack entry's bundle, and
 * destinations with required ids show nothing when an id is missing. The start destination
 * defaults to Login, and a successful login replaces it with the Customers home.
 */
package com.torvotor.ujkhataapp.presentation.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.torvotor.ujkhataapp.core.utils.AppMode
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.ThemeViewModel
import com.torvotor.ujkhataapp.presentation.analytics.AnalyticsScreen
import com.torvotor.ujkhataapp.presentation.auth.AuthViewModel
import com.torvotor.ujkhataapp.presentation.auth.LoginScreen
import com.torvotor.ujkhataapp.presentation.calculator.LoanCalculatorScreen
import com.torvotor.ujkhataapp.presentation.customers.CustomerScreen
import com.torvotor.ujkhataapp.presentation.entries.EntriesScreen
import com.torvotor.ujkhataapp.presentation.payments.PaymentsScreen
import com.torvotor.ujkhataapp.presentation.shop.BillEditorScreen
import com.torvotor.ujkhataapp.presentation.shop.InvoiceDetailScreen
import com.torvotor.ujkhataapp.presentation.shop.KarigarDetailScreen
import com.torvotor.ujkhataapp.presentation.shop.KarigarListScreen
import com.torvotor.ujkhataapp.presentation.shop.OrdersScreen
import com.torvotor.ujkhataapp.presentation.shop.PurchasesScreen
import com.torvotor.ujkhataapp.presentation.shop.ShopHomeScreen
import com.torvotor.ujkhataapp.presentation.shop.ShopViewModel
import com.torvotor.ujkhataapp.presentation.shop.StockAuditScreen
import com.torvotor.ujkhataapp.presentation.shop.UdhaarScreen
import com.torvotor.ujkhataapp.presentation.storage.StoragePlanScreen
import com.torvotor.ujkhataapp.presentation.storage.StorageScreenVariant
import com.torvotor.ujkhataapp.presentation.storage.StorageViewModel
import com.torvotor.ujkhataapp.presentation.subentries.SubEntriesScreen

/**
 * The caller owns the view models, which are shared by many destinations. The navController
 * defaults to one remembered for this composition, so code outside the graph that must navigate
 * has to pass in its own controller.
 */
@Composable
fun KhataNavGraph(
    authViewModel: AuthViewModel,
    viewModel: KhataViewModel,
    themeViewModel: ThemeViewModel,
    storageViewModel: StorageViewModel,
    shopViewModel: ShopViewModel,
    navController: NavHostController = rememberNavController(),
    startDestination: String = Screen.Login.route
) {
    // One duration drives all four default transitions, so forward and back motions always last
    // the same time.
    val durationMs = 260
    // On forward navigation the new screen starts a full width to the right and fades in. For
    // example, on a 1080 px wide screen, initialOffsetX is 1080.
    val enterSlide = slideInHorizontally(tween(durationMs), initialOffsetX = { w -> w }) + fadeIn(tween(durationMs))
    // The covered screen moves only a third of its width to the left (1080 becomes -360), so it
    // drifts behind the incoming one instead of being pushed off.
    val exitSlide = slideOutHorizontally(tween(durationMs), targetOffsetX = { w -> -w / 3 }) + fadeOut(tween(durationMs))
    // On back, the revealed screen returns from that same -w/3 offset, so this mirrors exitSlide.
    val popEnterSlide = slideInHorizontally(tween(durationMs), initialOffsetX = { w -> -w / 3 }) + fadeIn(tween(durationMs))
    // The popped screen leaves by its full width to the right, which reverses enterSlide.
    val popExitSlide = slideOutHorizontally(tween(durationMs), targetOffsetX = { w -> w }) + fadeOut(tween(durationMs))
    // These lambdas ignore the source and target destinations, so every route shares the four
    // transitions unless its own composable overrides them.
    NavHost(
        navController    = navController,
        startDestination = startDestination,
        enterTransition  = { enterSlide },
        exitTransition   = { exitSlide },
        popEnterTransition = { popEnterSlide },
        popExitTransition  = { popExitSlide }
    ) {
        // Login — fade transition
        composable(
            Screen.Login.route,
            enterTransition  = { fadeIn(tween(400)) },
            exitTransition   = { fadeOut(tween(300)) },
        ) {
            // The trailing lambda runs when login succeeds.
            LoginScreen(authViewModel) {
                navController.navigate(Screen.Customers.route) {
                    // Popping up to Login inclusive removes Login from the back stack, so pressing
                    // Back on the home screen does not return to the login form.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            }
        }

        // Khata home
        composable(Screen.Customers.route) {
            // The same Customers route shows either the shop home or the customer list, depending
            // on AppMode.isShop().
            if (AppMode.isShop()) {
                ShopHomeScreen(shopViewModel, authViewModel, themeViewModel, navController)
            } else {
                CustomerScreen(viewModel, authViewModel, themeViewModel, navController)
            }
        }

        // ── Khata Shop mode ──────────────────────────────────────
        composable(
            route = Screen.BillEditor.route,
            arguments = listOf(
                navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("from") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("kind") { type = NavType.StringType; defaultValue = "SALE" },
                navArgument("scan") { type = NavType.BoolType; defaultValue = false }
            )
        ) {
            // id and from are optional and are null when absent. The elvis fallbacks repeat the
            // declared defaults ("SALE" and false) for the case where the arguments bundle itself
            // is null.
            BillEditorScreen(
                shopViewModel, navController,
                invoiceId = it.arguments?.getString("id"),
                fromInvoiceId = it.arguments?.getString("from"),
                kindArg = it.arguments?.getString("kind") ?: "SALE",
                openScannerArg = it.arguments?.getBoolean("scan") ?: false
            )
        }
        composable(
            route = Screen.InvoiceDetail.route,
            arguments = listOf(navArgument("invoiceId") { type = NavType.StringType })
        ) {
            // When invoiceId is missing, let skips the call and the destination renders an empty
            // screen instead of failing.
            it.arguments?.getString("invoiceId")?.let { id ->
                InvoiceDetailScreen(shopViewModel, navController, id)
            }
        }
        composable(Screen.ShopKarigars.route) { KarigarListScreen(shopViewModel, navController) }
        composable(
            route = Screen.ShopKarigar.route,
            arguments = listOf(navArgument("karigarId") { type = NavType.StringType })
        ) {
            // A missing karigarId likewise leaves this destination blank.
            it.arguments?.getString("karigarId")?.let { id ->
                KarigarDetailScreen(shopViewModel, navController, id)
            }
        }
        // These shop screens all receive the same shopViewModel, so state held there is shared as
        // the user moves between them.
        composable(Screen.ShopOrders.route)    { OrdersScreen(shopViewModel, navController) }
        composable(Screen.ShopUdhaar.route)     { UdhaarScreen(shopViewModel, navController) }
        composable(Screen.ShopPurchases.route)  { PurchasesScreen(shopViewModel, navController) }
        composable(Screen.ShopAudit.route)      { StockAuditScreen(shopViewModel, navController) }

        // Analytics reads from the ledger KhataViewModel, not from the shop view model, in both
        // app modes.
        composable(Screen.Analytics.route)  { AnalyticsScreen(viewModel, navController) }
        composable(Screen.Storage.route) {
            // The storage screen gets only a back callback, not the controller, and popBackStack
            // returns to whichever entry opened it.
            StoragePlanScreen(
                storageViewModel,
                StorageScreenVariant.Manage,
                onBack = { navController.popBackStack() }
            )
        }
        composable(Screen.Calculator.route) { LoanCalculatorScreen(navController) }

        composable(
            route = Screen.Entries.route,
            arguments = listOf(navArgument("customerId") { type = NavType.StringType })
        ) {
            // A missing customerId leaves this destination blank.
            it.arguments?.getString("customerId")?.let { customerId ->
                EntriesScreen(customerId, viewModel, navController)
            }
        }

        // Sub-entries of a specific entry
        composable(
            route = Screen.SubEntries.route,
            arguments = listOf(
                navArgument("customerId") { type = NavType.StringType },
                navArgument("entryId")    { type = NavType.StringType }
            )
        ) {
            // The labeled returns leave the composable lambda early, so if either id is absent
            // nothing is drawn.
            val customerId = it.arguments?.getString("customerId") ?: return@composable
            val entryId = it.arguments?.getString("entryId") ?: return@composable
            SubEntriesScreen(
                customerId = customerId,
                entryId = entryId,
                viewModel  = viewModel,
                navController = navController
            )
        }

        // Payments for a specific sub-entry
        composable(
            route = Screen.Payments.route,
            arguments = listOf(
                navArgument("customerId") { type = NavType.StringType },
                navArgument("entryId")    { type = NavType.StringType },
                navArgument("subEntryId") { type = NavType.StringType }
            )
        ) {
            // All three ids are required. Each line bails out before PaymentsScreen is called, and
            // PaymentsScreen receives the controller under the parameter name controller.
            val customerId = it.arguments?.getString("customerId") ?: return@composable
            val entryId = it.arguments?.getString("entryId") ?: return@composable
            val subEntryId = it.arguments?.getString("subEntryId") ?: return@composable
            PaymentsScreen(
                customerId   = customerId,
                entryId      = entryId,
                subEntryId   = subEntryId,
                viewModel    = viewModel,
                controller   = navController
            )
        }
    }
}
