package com.torvotor.ujkhataapp

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvotor.ujkhataapp.core.security.ForceUpdate
import com.torvotor.ujkhataapp.core.security.ForceUpdateScreen
import com.torvotor.ujkhataapp.core.security.UpdateBanner
import com.torvotor.ujkhataapp.core.theme.KhataTheme
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.FreeUsage
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.ThemeViewModel
import com.torvotor.ujkhataapp.presentation.auth.AuthViewModel
import com.torvotor.ujkhataapp.presentation.common.LockScreen
import com.torvotor.ujkhataapp.presentation.navigation.KhataNavGraph
import com.torvotor.ujkhataapp.presentation.navigation.Screen
import com.torvotor.ujkhataapp.presentation.shop.ShopViewModel
import com.torvotor.ujkhataapp.presentation.storage.StoragePlanScreen
import com.torvotor.ujkhataapp.presentation.storage.StorageScreenVariant
import com.torvotor.ujkhataapp.presentation.storage.StorageViewModel
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener

/**
 * Single-Activity host. Renders the app's navigation graph, gated by auth
 * state and the chosen storage mode.
 */
class MainActivity : FragmentActivity(), PaymentResultWithDataListener {

    // Shared with the Compose UI; used here to forward payment callbacks.
    private val storageViewModel: StorageViewModel by viewModels()

    // ── Razorpay callbacks ────────────────────────────────────────────────
    override fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?) {
        storageViewModel.onPaymentSuccess(razorpayPaymentId, paymentData)
    }

    @Deprecated("Razorpay Checkout still uses startActivityForResult")
    @Suppress("DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: android.content.Intent?
    ) {
        // The super call comes first so the FragmentActivity still routes results to its fragments
        // before Razorpay checks the request.
        super.onActivityResult(requestCode, resultCode, data)
        // Lets Razorpay's result reach the payment listeners above.
        com.razorpay.Checkout.handleActivityResult(this, requestCode, resultCode, data, this, null)
    }

    override fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?) {
        storageViewModel.onPaymentError(code, response)
    }

    // Drives the app-lock state machine based on screen foreground state.
    override fun onStart() {
        super.onStart()
        com.torvotor.ujkhataapp.core.security.AppLock.onAppShown()
    }

    override fun onStop() {
        super.onStop()
        com.torvotor.ujkhataapp.core.security.AppLock.onAppHidden()
    }

    // Notify the storage state on every return to the foreground.
    override fun onResume() {
        super.onResume()
        storageViewModel.onAppResumed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light (white) status-bar icons on a Brand scrim; light navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Brand500.toArgb()),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE)
        )
        setContent {
            // Theme state hoisted here so the whole app re-themes.
            val themeViewModel: ThemeViewModel = viewModel(
                factory = ThemeViewModel.Factory(applicationContext)
            )
            // Starts in light mode until the stored preference first emits, so dark-mode users may
            // see one light frame.
            val isDark by themeViewModel.isDarkMode.collectAsState(initial = false)

            KhataTheme(darkTheme = isDark) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // These calls use the activity's ViewModelStore, the same owner as
                    // `storageViewModel`, so instances survive recomposition and configuration
                    // changes.
                    val authViewModel: AuthViewModel = viewModel()
                    val khataViewModel: KhataViewModel = viewModel()
                    val shopViewModel: ShopViewModel = viewModel()

                    val authState by authViewModel.state.collectAsState()
                    val storageState by storageViewModel.state.collectAsState()

                    // Point the data ViewModels at the active repository.
                    LaunchedEffect(authState.isLoggedIn, storageState.uid, storageState.mode) {
                        val mode = storageState.mode
                        // Data ViewModels attach only once the user is logged in and both uid and
                        // mode are known. Any other combination, such as logout or a mode still
                        // loading, stops observing so the screens never keep a previous user's or
                        // mode's repository. The effect restarts whenever any of its three keys
                        // changes.
                        if (authState.isLoggedIn && storageState.uid != null && mode != null) {
                            val repository = storageViewModel.repositoryFor(mode)
                            khataViewModel.attach(repository)
                            shopViewModel.attach(repository)
                        } else {
                            khataViewModel.stopObserving()
                            shopViewModel.stop()
                        }
                    }

                    // Tell the usage layer who the user is and whether usage
                    // may be counted: allowed while a plan is active, and
                    // fail open while the plan is still unknown.
                    androidx.compose.runtime.SideEffect {
                        // SideEffect runs after every successful recomposition, so the usage layer
                        // always sees the latest uid and permission. An unknown plan counts as
                        // allowed. Only a known plan with no active subscription blocks counting.
                        FreeUsage.bind(
                            storageState.uid,
                            storageState.hasActivePlan || !storageState.planKnown
                        )
                    }

                    // Optional update banner (shown above the app, not as a
                    // gate).
                    val bannerNeeded = ForceUpdate.available && !ForceUpdate.dismissed

                    Column(Modifier.fillMaxSize()) {
                    if (bannerNeeded) {
                        UpdateBanner()
                    }
                    // As the last child of the Column, this Box is measured with only the height
                    // left under the banner.
                    Box(
                        if (bannerNeeded) {
                            // With the banner on top, the status-bar inset is marked consumed here
                            // so content below does not pad for the status bar a second time.
                            Modifier.fillMaxSize().consumeWindowInsets(WindowInsets.statusBars)
                        } else {
                            Modifier.fillMaxSize()
                        }
                    ) {
                    when {
                        // Wait for auth AND storage to be fully initialized
                        authState.isLoading -> SplashScreen()
                        // The splash branches come before the plan gates, so expiry flags are only
                        // checked once storage is ready and a mode is chosen. Reordering would let
                        // stale or default flags show the plan screen.
                        authState.isLoggedIn && !storageState.isReady -> SplashScreen()
                        authState.isLoggedIn && storageState.mode == null -> SplashScreen()

                        // ── Plan gates ────────────────────────────────────
                        // An expired cloud or phone plan blocks the app behind
                        // the plan screen.
                        authState.isLoggedIn && storageState.cloudPlanExpired ->
                            StoragePlanScreen(storageViewModel, StorageScreenVariant.Expired)
                        // Cloud expiry is checked first, but both flags lead to the same screen,
                        // so the order between them does not change what is shown.
                        authState.isLoggedIn && storageState.phonePlanExpired ->
                            StoragePlanScreen(storageViewModel, StorageScreenVariant.Expired)

                        else -> {
                            // Derive the start route from the login state
                            val startRoute = if (authState.isLoggedIn) Screen.Customers.route else Screen.Login.route
                            KhataNavGraph(
                                authViewModel = authViewModel,
                                viewModel = khataViewModel,
                                themeViewModel = themeViewModel,
                                storageViewModel = storageViewModel,
                                shopViewModel = shopViewModel,
                                startDestination = startRoute
                            )
                        }
                    }

                    // App lock — painted over all content.
                    if (authState.isLoggedIn &&
                        com.torvotor.ujkhataapp.core.security.AppLock.locked) {
                        // Declared after the `when` inside the same Box, so it is drawn over
                        // whichever screen is showing. It is never shown while logged out.
                        LockScreen()
                    }
                }
                }
                    // Force update — last, so it sits above everything,
                    // including the optional banner.
                    if (ForceUpdate.required) {
                        ForceUpdateScreen()
                    }
                }
            }
        }
    }
}
