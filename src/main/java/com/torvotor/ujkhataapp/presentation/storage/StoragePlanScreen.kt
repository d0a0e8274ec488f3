/*
 * Renders the storage-and-plan screen, where the user chooses between keeping data on the phone or
 * in the cloud, manages a running subscription, or learns that a plan has ended. StoragePlanScreen
 * collects the view model's state and derives a few flags (busy, onPhone, inCloud) from it. Those
 * flags decide which notices, card buttons, plan details and confirmation dialogs appear. User
 * actions go back to the view model through useLocal, useCloud, cancelSubscription and
 * clearMessages, and moving to the phone or cancelling a plan is first confirmed in a dialog held
 * in remembered local state. The private composables below only lay out what they are passed.
 * While state.busy holds a message, a full-screen overlay covers the screen and swallows every
 * tap.
 */
package com.torvotor.ujkhataapp.presentation.storage

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand50
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.theme.Brand800
import com.torvotor.ujkhataapp.core.theme.Brand900
import com.torvotor.ujkhataapp.core.theme.ErrorBg
import com.torvotor.ujkhataapp.core.theme.PaidBg
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.SuccessBg
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.theme.Warning
import com.torvotor.ujkhataapp.core.theme.WarningBg
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity, or returns null
 * once the chain ends in a context that is neither. The composition's context need not be the
 * Activity itself. useLocal and useCloud are handed the Activity, and their callers use ?.let, so
 * when this returns null a tap does nothing.
 */
private fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

/**
 * Builds the pattern as day without zero padding, abbreviated month name and four-digit year, in
 * the locale from DateFormatter.locale(). A fresh SimpleDateFormat is created on each call, so no
 * formatter instance is shared between callers.
 */
private fun formatDate(ms: Long): String =
    SimpleDateFormat("d MMM yyyy", DateFormatter.locale()).format(Date(ms))

/**
 * Where should the khata live?
 *
 * The same screen serves the first-time choice, plan management and the expired state,
 * selected by [variant].
 */
@Composable
fun StoragePlanScreen(
    viewModel: StorageViewModel,
    variant: StorageScreenVariant,
    onBack: () -> Unit = {},
) {
    // The State object is kept as well as the delegated value because it is passed to
    // PhonePlanButton, which then reads the current value itself. The delegated state below is
    // what this composable reads.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val activity = findActivity(LocalContext.current)

    // The MutableState object itself is passed to PhonePlanButton. Any write made there is seen
    // here through showMoveDialog, which delegates to the same object, so both places share one
    // flag.
    val confirmMoveToLocal = remember { mutableStateOf(false) }
    var showMoveDialog by confirmMoveToLocal
    // Plain local flag; it is set to true only by the cancel button in PlanDetails, through
    // onCancel.
    var showCancelDialog by remember { mutableStateOf(false) }

    // The extra paragraph is appended only while a cloud plan exists and is not already set to end
    // at the period end. It tells the user that moving the data does not stop the subscription.
    if (showMoveDialog) {
        // onConfirm closes the dialog before calling useLocal. If findActivity returned null, the
        // dialog still closes but no move starts.
        ConfirmDialog(
            title = t(
                "Move to phone storage?",
                "फ़ोन में रखें?",
                "Phone mein rakhein?",
            ),
            message = t(
                "Your data will be copied to this phone and new changes will be saved here. " +
                    "The cloud copy is kept, not deleted.",
                "आपका डेटा इस फ़ोन में आ जाएगा और नए बदलाव यहीं सेव होंगे। " +
                    "क्लाउड वाली कॉपी नहीं हटेगी।",
                "Aapka data is phone mein aa jayega aur naye badlav yahin save honge. " +
                    "Cloud wali copy nahi hategi.",
            ) +
                if (state.hasCloudPlan && !state.cancelAtPeriodEnd) t(
                    "\n\nYour subscription keeps running until you cancel it.",
                    "\n\nजब तक आप रद्द नहीं करते, सब्सक्रिप्शन चलता रहेगा।",
                    "\n\nJab tak aap radd nahi karte, subscription chalta rahega.",
                ) else "",
            confirmLabel = t(
                "Move",
                "हाँ, फ़ोन में रखें",
                "Haan, phone mein rakhein",
            ),
            onConfirm = {
                showMoveDialog = false
                activity?.let(viewModel::useLocal)
            },
            onDismiss = { showMoveDialog = false },
        )
    }

    // The title uses the Phone wording only when activePlan equals "phone". Any other value,
    // including null, gets the Cloud wording.
    if (showCancelDialog) {
        // Marked destructive. On confirm it hides itself first and then calls cancelSubscription;
        // dismissing only hides it.
        ConfirmDialog(
            title = when (state.activePlan) {
                "phone" -> t("Cancel Phone plan?", "फ़ोन प्लान रद्द करें?", "Phone plan radd karein?")
                else -> t("Cancel Cloud plan?", "क्लाउड प्लान रद्द करें?", "Cloud plan radd karein?")
            },
            message = if (state.inFreeMonth) {
                // During the free month, the date the plan stays on until is firstChargeAt. When
                // that is null, a generic "until your free month ends" phrase stands in.
                val date = state.firstChargeAt?.let(::formatDate)
                t(
                    "Autopay will be stopped and you won't be charged at all. " +
                        "Your plan stays on until ${date ?: "your free month ends"}. Your data is not deleted.",
                    "ऑटोपे बंद हो जाएगा और कोई पैसा नहीं कटेगा। " +
                        "प्लान ${date ?: "मुफ़्त महीना खत्म होने"} तक चालू रहेगा। आपका डेटा नहीं हटेगा।",
                    "Autopay band ho jayega aur koi paisa nahi katega. " +
                        "Plan ${date ?: "free mahina khatam hone"} tak chalu rahega. Aapka data nahi hatega.",
                )
            } else {
                // Outside the free month, the end date comes from paidUntil. When that is null, an
                // "end of this month" phrase is used instead.
                val date = state.paidUntil?.let(::formatDate)
                t(
                    "You won't be charged again. Your plan stays on until " +
                        "${date ?: "the end of this month"}. Your data is not deleted.",
                    "आगे कोई पैसा नहीं कटेगा। प्लान " +
                        "${date ?: "इस महीने के आखिर"} तक चालू रहेगा। आपका डेटा नहीं हटेगा।",
                    "Aage koi paisa nahi katega. Plan " +
                        "${date ?: "is mahine ke aakhir"} tak chalu rahega. Aapka data nahi hatega.",
                )
            },
            confirmLabel = t(
                "Cancel plan",
                "प्लान रद्द करें",
                "Plan radd karein",
            ),
            cancelLabel = t(
                "Keep plan",
                "प्लान रखें",
                "Plan rakhein",
            ),
            destructive = true,
            onConfirm = {
                showCancelDialog = false
                viewModel.cancelSubscription()
            },
            onDismiss = { showCancelDialog = false },
        )
    }

    // True for any non-null busy message. It disables the card buttons and the cancel button,
    // while BusyOverlay shows the message itself.
    val busy = state.busy != null
    // onPhone needs local mode and an active plan, so local mode on the trial or after expiry
    // leaves the phone card unmarked and shows its action button. inCloud checks hasCloudPlan
    // instead of hasActivePlan.
    val onPhone = state.mode == StorageMode.LOCAL && state.hasActivePlan
    val inCloud = state.mode == StorageMode.CLOUD && state.hasCloudPlan

    // The scrolling column is drawn first and BusyOverlay last, so the overlay lies on top of all
    // the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // Header picks its title and its back button from variant. The back button appears
            // only for Manage.
            Header(variant, onBack)

            // The negative offset pulls the cards 28dp up over the header's 48dp bottom padding,
            // so they overlap the gradient. An offset moves only where the column is drawn, not
            // the space it takes in the scrolling column.
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .offset(y = (-28).dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Expired notices branch on mode. Local mode gets the phone wording, and any other
                // mode falls through to the cloud wording below.
                if (variant == StorageScreenVariant.Expired && state.mode == StorageMode.LOCAL) {
                    Notice(
                        Icons.Default.Info,
                        when {
                            // A null paidUntil gives the wording that states the phone price and
                            // asks the user to subscribe. Otherwise the text says the plan ended
                            // and names the end date.
                            state.paidUntil == null -> t(
                                "The phone plan is now ₹$PHONE_PRICE/month. " +
                                    "Subscribe to keep using the app. Your data stays safe on this phone.",
                                "फ़ोन प्लान अब ₹$PHONE_PRICE/महीना है। ऐप चलाते रहने के लिए प्लान लें। " +
                                    "आपका डेटा इस फ़ोन में सुरक्षित है।",
                                "Phone plan ab ₹$PHONE_PRICE/mahina hai. App chalate rehne ke liye " +
                                    "plan lein. Aapka data is phone mein surakshit hai.",
                            )
                            else -> t(
                                "Your Phone plan ended" +
                                    (state.paidUntil?.let { " on ${formatDate(it)}" } ?: "") +
                                    ". Your data is safe on this phone. Renew to " +
                                    "keep using the app.",
                                "आपका फ़ोन प्लान" +
                                    (state.paidUntil?.let { " ${formatDate(it)} को" } ?: "") +
                                    " खत्म हो गया। आपका डेटा इस फ़ोन में सुरक्षित है। " +
                                    "ऐप चलाने के लिए फिर से लें।",
                                "Aapka phone plan" +
                                    (state.paidUntil?.let { " ${formatDate(it)} ko" } ?: "") +
                                    " khatam ho gaya. Aapka data is phone mein surakshit hai. " +
                                    "App chalane ke liye phir se lein.",
                            )
                        },
                        bg = WarningBg,
                        fg = Brand900,
                    )
                } else if (variant == StorageScreenVariant.Expired) {
                    // Expired while the data lives in the cloud.
                    Notice(
                        Icons.Default.Info,
                        run {
                            // when_ is " on <date>" or empty and feeds only the English text. The
                            // other two strings build their own date fragment inline, because the
                            // date sits in a different place in those sentences.
                            val when_ = state.paidUntil?.let { " on ${formatDate(it)}" } ?: ""
                            t(
                                "Your Cloud plan ended$when_. Your data is safe and you can " +
                                    "still view it, but new changes can't be saved until you renew " +
                                    "or move it to this phone.",
                                "आपका क्लाउड प्लान${state.paidUntil?.let { " ${formatDate(it)} को" } ?: ""} " +
                                    "खत्म हो गया। आपका डेटा सुरक्षित है और आप उसे देख सकते हैं, " +
                                    "पर नए बदलाव तब तक सेव नहीं होंगे जब तक आप प्लान फिर से नहीं लेते " +
                                    "या डेटा इस फ़ोन में नहीं रखते।",
                                "Aapka cloud plan${state.paidUntil?.let { " ${formatDate(it)} ko" } ?: ""} " +
                                    "khatam ho gaya. Aapka data surakshit hai aur aap use dekh sakte hain, " +
                                    "par naye badlav tab tak save nahi honge jab tak aap plan phir se nahi " +
                                    "lete ya data is phone mein nahi rakhte.",
                            )
                        },
                        bg = WarningBg,
                        fg = Brand900,
                    )
                }

                // The trial notice shows only on Manage, with no active plan and no paidUntil. A
                // plan that lapsed has a paidUntil and so does not get this notice.
                if (variant == StorageScreenVariant.Manage && !state.hasActivePlan && state.paidUntil == null) {
                    Notice(
                        Icons.Default.Info,
                        t(
                            "You're on the free trial: 1 Girvi entry, 1 bill and 1 estimate, " +
                                "saved on this phone. Pick a plan to keep adding more. Your " +
                                "free records stay.",
                            "आप मुफ़्त ट्रायल पर हैं: 1 गिरवी एंट्री, 1 बिल और 1 अनुमान, " +
                                "इसी फ़ोन में सेव। और जोड़ने के लिए प्लान चुनें। आपकी मुफ़्त " +
                                "एंट्री बनी रहेंगी।",
                            "Aap free trial par hain: 1 Girvi entry, 1 bill aur 1 estimate, " +
                                "isi phone mein save. Aur jodne ke liye plan chunein. Aapki " +
                                "free entries bani rahengi.",
                        ),
                        bg = WarningBg,
                        fg = Brand900,
                    )
                }

                // The error and success notices can both show at once. Both dismiss buttons call
                // the same clearMessages callback.
                state.errorMessage?.let {
                    Notice(Icons.Default.ErrorOutline, it, bg = ErrorBg, fg = UnpaidRed, onDismiss = viewModel::clearMessages)
                }
                state.noticeMessage?.let {
                    Notice(Icons.Default.CheckCircle, it, bg = SuccessBg, fg = PaidGreen, onDismiss = viewModel::clearMessages)
                }

                // ── The two plans ────────────────────────────────────────

                PlanCard(
                    icon = Icons.Default.PhoneAndroid,
                    title = t("On this phone", "इसी फ़ोन में", "Isi phone mein"),
                    price = if (state.lifetime) t("Free", "मुफ़्त", "Free") else "₹$PHONE_PRICE",
                    priceNote = if (state.lifetime) {
                        // A lifetime user sees "Free" with a lifetime note. Everyone else sees the
                        // phone price followed by a per-month note.
                        t("lifetime", "हमेशा के लिए", "hamesha ke liye")
                    } else {
                        t("/month", "/महीना", "/mahina")
                    },
                    points = listOfNotNull(
                        t(
                            "Works without internet",
                            "बिना इंटरनेट के चलता है",
                            "Bina internet ke chalta hai",
                        ) to true,
                        t(
                            "Fast and private",
                            "तेज़ और निजी",
                            "Tez aur private",
                        ) to true,
                        t(
                            "Lost if the phone is lost or the app is uninstalled",
                            "फ़ोन खोने या ऐप हटाने पर डेटा चला जाएगा",
                            "Phone khone ya app hatane par data chala jayega",
                        ) to false,
                    ),
                    isCurrent = onPhone,
                    highlight = false,
                    action = {
                        when {
                            // When the phone is current, a disabled outlined button acts as the
                            // status label, with lifetime wording or "Plan is active". Otherwise
                            // the button built by PhonePlanButton is shown; it is invoked
                            // immediately as a composable lambda.
                            onPhone -> SecondaryButton(
                                title = if (state.lifetime) {
                                    t("Currently in use", "अभी चालू है", "Abhi chalu hai")
                                } else {
                                    t("Plan is active", "प्लान चालू है", "Plan chalu hai")
                                },
                                icon = Icons.Default.CheckCircle,
                                enabled = false,
                                busy = false,
                                onClick = {},
                            )
                            // Otherwise: move the data to this phone (confirmed first) or
                            // continue on it.
                            else -> PhonePlanButton(onPhone, busy, activity, uiState, viewModel, confirmMoveToLocal)()
                        }
                    },
                )

                // highlight = true gives this card a 6dp elevation, a 2dp Brand500 border and the
                // "Recommended" tag whenever it is not the current plan.
                PlanCard(
                    icon = Icons.Default.CloudDone,
                    title = t("Cloud backup", "क्लाउड बैकअप", "Cloud backup"),
                    price = if (state.lifetime) t("Free", "मुफ़्त", "Free") else "₹$CLOUD_PRICE",
                    priceNote = if (state.lifetime) {
                        t("lifetime", "हमेशा के लिए", "hamesha ke liye")
                    } else {
                        t("/month", "/महीना", "/mahina")
                    },
                    points = listOfNotNull(
                        t(
                            "Everything in the phone plan, plus backup",
                            "फ़ोन प्लान की हर चीज़, साथ में बैकअप",
                            "Phone plan ki har cheez, saath mein backup",
                        ) to true,
                        t(
                            "Safe even if the phone is lost or broken",
                            "फ़ोन खोने या टूटने पर भी डेटा सुरक्षित",
                            "Phone khone ya tootne par bhi data surakshit",
                        ) to true,
                        t(
                            "Sign in on a new phone and everything is there",
                            "नए फ़ोन में लॉग इन करते ही सब कुछ वापस",
                            "Naye phone mein login karte hi sab kuch wapas",
                        ) to true,
                        t(
                            "Pay by UPI, card or net banking. Cancel any time",
                            "UPI, कार्ड या नेट बैंकिंग से पेमेंट। कभी भी रद्द करें",
                            "UPI, card ya net banking se payment. Kabhi bhi radd karein",
                        ) to true,
                    ),
                    isCurrent = inCloud,
                    highlight = true,
                    action = {
                        when {
                            // Same status-label pattern as the phone card, shown only when inCloud
                            // is true.
                            inCloud -> SecondaryButton(
                                title = if (state.lifetime) {
                                    t("Currently in use", "अभी चालू है", "Abhi chalu hai")
                                } else {
                                    t("Plan is active", "प्लान चालू है", "Plan chalu hai")
                                },
                                icon = Icons.Default.CheckCircle,
                                enabled = false,
                                busy = false,
                                onClick = {},
                            )
                            // FirstTime shows a start button and every other variant shows a move
                            // button; both call useCloud with the Activity. Each is disabled by
                            // any busy message, but shows a spinner only when that message
                            // contains "cloud". A busy message without that substring disables the
                            // button without a spinner.
                            variant == StorageScreenVariant.FirstTime -> PrimaryButton(
                                title = t(
                                    "Start with ₹$CLOUD_PRICE",
                                    "₹$CLOUD_PRICE से शुरू करें",
                                    "₹$CLOUD_PRICE se shuru karein",
                                ),
                                subtitle = t(
                                    "₹$CLOUD_PRICE/month, cancel any time",
                                    "₹$CLOUD_PRICE/महीना, कभी भी रद्द करें",
                                    "₹$CLOUD_PRICE/mahina, kabhi bhi radd karein",
                                ),
                                enabled = !busy,
                                busy = state.busy?.contains("cloud") == true,
                                onClick = { activity?.let(viewModel::useCloud) },
                            )
                            else -> PrimaryButton(
                                title = t(
                                    "Move data to cloud",
                                    "डेटा क्लाउड में लाएँ",
                                    "Data cloud mein lein",
                                ),
                                subtitle = t(
                                    "₹$CLOUD_PRICE/month, cancel any time",
                                    "₹$CLOUD_PRICE/महीना, कभी भी रद्द करें",
                                    "₹$CLOUD_PRICE/mahina, kabhi bhi radd karein",
                                ),
                                enabled = !busy,
                                busy = state.busy?.contains("cloud") == true,
                                onClick = { activity?.let(viewModel::useCloud) },
                            )
                        }
                    },
                )

                // ── Upgrade note ─────────────────────────────────────────
                if (onPhone && state.activePlan == "phone") {
                    // Shown only while the phone is in use with activePlan equal to "phone". Its
                    // text says that upgrading charges the cloud price today and stops the phone
                    // autopay.
                    Text(
                        text = t(
                            "Upgrading charges ₹$CLOUD_PRICE today and stops the ₹$PHONE_PRICE autopay.",
                            "अपग्रेड करने पर आज ₹$CLOUD_PRICE कटेंगे और ₹$PHONE_PRICE का ऑटोपे बंद हो जाएगा।",
                            "Upgrade karne par aaj ₹$CLOUD_PRICE katenge aur ₹$PHONE_PRICE ka autopay band ho jayega.",
                        ),
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // ── Plan details ─────────────────────────────────────────
                if (state.hasActivePlan && variant != StorageScreenVariant.FirstTime) {
                    // Hidden on the first-time variant and whenever there is no active plan. While
                    // busy, enabled = false disables its cancel button.
                    PlanDetails(
                        state = state,
                        enabled = !busy,
                        onCancel = { showCancelDialog = true },
                    )
                }

                // Always shown, as the last item in the scrolling column.
                SafetyNote()
            }
        }

        // Covers the screen and blocks input while an operation is running.
        BusyOverlay(state.busy)
    }
}

// ── Header ──────────────────────────────────────────────────────────────────

@Composable
private fun Header(variant: StorageScreenVariant, onBack: () -> Unit) {
    // statusBarsPadding comes after background, so the gradient reaches under the status bar while
    // the content is pushed below it. The 48dp bottom padding leaves room for the cards' 28dp
    // overlap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Brand700, Brand500)))
            .statusBarsPadding()
            .padding(start = 8.dp, top = 8.dp, end = 20.dp, bottom = 48.dp),
    ) {
        Column {
            // Only Manage gets a back button wired to onBack. The other variants get a 24dp spacer
            // in its place, which keeps the title at a similar height.
            if (variant == StorageScreenVariant.Manage) {
                IconButton(onClick = onBack) {
                    StoragePlanBackIcon()
                }
            } else {
                Spacer(Modifier.height(24.dp))
            }

            Column(modifier = Modifier.padding(start = 12.dp)) {
                // The Storage icon sits centred on a rounded, translucent white tile that floats
                // on the gradient.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Storage,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(28.dp),
                    )
                }
                Spacer(Modifier.height(14.dp))
                // FirstTime asks the storage question on two lines. Manage and Expired both use
                // the "Storage & Plan" title.
                Text(
                    text = if (variant == StorageScreenVariant.FirstTime) {
                        t(
                            "Where should we keep\nyour khata?",
                            "आपका खाता\nकहाँ रखें?",
                            "Aapka khata\nkahan rakhein?",
                        )
                    } else {
                        t(
                            "Storage & Plan",
                            "स्टोरेज और प्लान",
                            "Storage aur Plan",
                        )
                    },
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = t(
                        "Switch any time. Your records move with you.",
                        "कभी भी बदल सकते हैं। आपका सारा हिसाब साथ जाएगा।",
                        "Kabhi bhi badal sakte hain. Aapka saara hisaab saath jayega.",
                    ),
                    color = Color.White.copy(alpha = 0.9f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// ── Plan card ───────────────────────────────────────────────────────────────

@Composable
private fun PlanCard(
    icon: ImageVector,
    title: String,
    price: String,
    priceNote: String,
    points: List<Pair<String, Boolean>>,
    isCurrent: Boolean,
    highlight: Boolean,
    action: @Composable () -> Unit,
) {
    // The border is 2dp when the card is current or highlighted, and 1dp otherwise. The colour is
    // chosen in order: PaidGreen if current, then Brand500 if highlighted, else the outline
    // colour. For example, a cloud card in use gets a 2dp PaidGreen border and 6dp elevation.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = if (highlight) 6.dp else 2.dp),
        border = BorderStroke(
            width = if (isCurrent || highlight) 2.dp else 1.dp,
            color = when {
                isCurrent -> PaidGreen
                highlight -> Brand500
                else -> MaterialTheme.colorScheme.outline
            },
        ),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Brand50),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, contentDescription = null, tint = Brand700)
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The "In use" tag takes precedence over "Recommended". A card that is neither
                    // current nor highlighted gets no tag.
                    if (isCurrent) {
                        Tag(t("In use", "चालू", "Chalu"), PaidBg, PaidGreen)
                    } else if (highlight) {
                        Tag(t("Recommended", "सबसे अच्छा", "Sabse achha"), Brand50, Brand800)
                    }
                }
                // The price and its note are aligned at the bottom, so the smaller note sits on
                // the price's baseline area.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = price,
                        color = Brand700,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        text = priceNote,
                        modifier = Modifier.padding(start = 2.dp, bottom = 3.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // Each pair is text and a flag. true draws a green check and false draws an amber
            // warning, as used for the phone card's data-loss point.
            points.forEach { (point, good) ->
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        if (good) Icons.Default.CheckCircle else Icons.Default.WarningAmber,
                        contentDescription = null,
                        tint = if (good) PaidGreen else Warning,
                        modifier = Modifier
                            .size(18.dp)
                            .padding(top = 1.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(point, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // The action slot is drawn last, under the points.
            action()
        }
    }
}

/**
 * The padding before background leaves a 3dp gap above the pill, outside it. The padding after
 * background is the space inside the pill.
 */
@Composable
private fun Tag(text: String, bg: Color, fg: Color) {
    Text(
        text = text,
        modifier = Modifier
            .padding(top = 3.dp)
            .background(bg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

// ── Plan details ────────────────────────────────────────────────────────────

@Composable
private fun PlanDetails(
    state: StorageUiState,
    enabled: Boolean,
    onCancel: () -> Unit,
) {
    // until falls back to "-" when paidUntil is null. price and name pick the phone values only
    // when activePlan is "phone"; any other value gets the cloud ones.
    val until = state.paidUntil?.let(::formatDate) ?: "-"
    val active = state.activePlan
    val price = if (active == "phone") PHONE_PRICE else CLOUD_PRICE
    val name = when (active) {
        "phone" -> t("Phone plan", "फ़ोन प्लान", "Phone plan")
        else -> t("Cloud plan", "क्लाउड प्लान", "Cloud plan")
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Event, contentDescription = null, tint = Brand700)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The status line is chosen in order: lifetime, then cancelled, then free month,
                // then active. A plan cancelled during its free month therefore shows "Cancelled"
                // and "Stays on until" with paidUntil.
                Text(
                    text = when {
                        state.lifetime -> t(
                            "Lifetime access",
                            "हमेशा के लिए",
                            "Hamesha ke liye",
                        )
                        state.cancelAtPeriodEnd -> "$name · ${t("Cancelled", "रद्द", "Radd")}"
                        state.inFreeMonth -> "$name · ${t("Free month", "मुफ़्त महीना", "Free mahina")}"
                        else -> "$name · ${t("Active", "चालू", "Chalu")}"
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = when {
                        state.lifetime -> t(
                            "Free forever – thank you for being an early user",
                            "हमेशा मुफ़्त – शुरू से साथ देने के लिए धन्यवाद",
                            "Hamesha free – shuru se saath dene ke liye dhanyavaad",
                        )
                        state.cancelAtPeriodEnd -> t(
                            "Stays on until $until",
                            "$until तक चालू रहेगा",
                            "$until tak chalu rahega",
                        )
                        // The first charge date comes from firstChargeAt and falls back to until,
                        // which itself may be "-".
                        state.inFreeMonth -> t(
                            "First ₹$price autopay on ${state.firstChargeAt?.let(::formatDate) ?: until}",
                            "पहले ₹$price ${state.firstChargeAt?.let(::formatDate) ?: until} को कटेंगे",
                            "Pehle ₹$price ${state.firstChargeAt?.let(::formatDate) ?: until} ko katenge",
                        )
                        else -> t(
                            "₹$price/month · renews on $until",
                            "₹$price/महीना · $until को फिर से कटेगा",
                            "₹$price/mahina · $until ko phir se katega",
                        )
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The cancel button is hidden for lifetime access and once the plan is already set to
            // end at the period end. Otherwise it only opens the confirmation dialog through
            // onCancel.
            if (!state.cancelAtPeriodEnd && !state.lifetime) {
                TextButton(onClick = onCancel, enabled = enabled) {
                    StoragePlanCancelText()
                }
            }
        }
    }
}

// ── Small pieces ────────────────────────────────────────────────────────────

/**
 * Label of the phone card's button ([PhonePlanButton]): in the cloud it offers the
 * move to this phone, otherwise it continues on the phone.
 */
@Composable
internal fun PhonePlanButtonLabel(uiState: State<StorageUiState>) {
    // Reads the State object passed in, so this label recomposes on its own when the state
    // changes. In cloud mode the label offers the move to the phone. In any other mode it
    // continues on the phone, with free wording and a check icon only for lifetime users. The
    // spinner shows only when the busy message contains "phone".
    val state by uiState
    ButtonLabel(
        title = if (state.mode == StorageMode.CLOUD) {
            t(
                "Move data to this phone",
                "डेटा इस फ़ोन में लाएँ",
                "Data isi phone mein lein",
            )
        } else {
            t(
                if (state.lifetime) "Continue for free" else "Continue - pay later",
                if (state.lifetime) "मुफ़्त में जारी रखें" else "जारी रखें - बाद में दें",
                if (state.lifetime) "Free mein continue karein" else "Continue - baad mein den",
            )
        },
        icon = if (state.lifetime) Icons.Default.Check else null,
        busy = state.busy?.contains("phone") == true,
    )
}

/** Filled call to action of a plan card, with the price line under the title. */
@Composable
private fun PrimaryButton(
    title: String,
    subtitle: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // The minimum height is 56dp, not a fixed height, so the two text lines fit. When busy, the
    // spinner is placed before the text column inside the same button.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Brand500, contentColor = Color.White),
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = LocalContentColor.current,
            )
            Spacer(Modifier.width(10.dp))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = LocalContentColor.current.copy(alpha = 0.85f),
            )
        }
    }
}

/** Outlined plan-card button; also the disabled "in use" status label. */
@Composable
private fun SecondaryButton(
    title: String,
    icon: ImageVector?,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // Fixed at 48dp high. When used as a status label, it is passed enabled = false and an empty
    // onClick.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Brand700),
        border = BorderStroke(1.5.dp, Brand500),
    ) {
        ButtonLabel(title, icon, busy)
    }
}

/** A spinner while busy, else the optional icon, then the title. */
@Composable
private fun ButtonLabel(title: String, icon: ImageVector?, busy: Boolean) {
    // A busy state wins over the icon: the spinner replaces it, and the title is always shown.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current,
        )
        Spacer(Modifier.width(10.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(title, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SafetyNote() {
    // A centred row with a shield icon and a one-line note about switching storage.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Shield,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = t(
                "Switching copies your data. Nothing is ever deleted.",
                "बदलने पर डेटा कॉपी होता है। कुछ भी नहीं हटता।",
                "Badalne par data copy hota hai. Kuch bhi nahi hat-ta.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun Notice(
    icon: ImageVector,
    text: String,
    bg: Color,
    fg: Color,
    onDismiss: (() -> Unit)? = null,
) {
    // The end padding is only 4dp because the dismiss button adds its own 28dp touch area. Without
    // a dismiss button, the 10dp spacer below keeps the text off the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(14.dp))
            .padding(start = 14.dp, end = 4.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = fg,
            modifier = Modifier.weight(1f),
        )
        // The close button appears only when onDismiss is supplied. Of the callers shown, only the
        // error and success notices pass one.
        if (onDismiss != null) {
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = t("Dismiss", "बंद करें", "Band karein"),
                    tint = fg,
                    modifier = Modifier.size(16.dp),
                )
            }
        } else {
            Spacer(Modifier.width(10.dp))
        }
    }
}

@Composable
private fun BusyOverlay(message: String?) {
    // Shows while message is non-null. During the fade-out the content is still drawn after
    // message has become null, so the text falls back to an empty string.
    AnimatedVisibility(visible = message != null, enter = fadeIn(), exit = fadeOut()) {
        // Absorbs every touch underneath it for as long as it is on screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
            contentAlignment = Alignment.Center,
        ) {
            // The surface-coloured card shows a spinner beside the busy message, centred on the
            // dimmed backdrop.
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.5.dp,
                    )
                    Spacer(Modifier.width(14.dp))
                    Text(
                        text = message ?: "",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
