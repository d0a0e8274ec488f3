/*
 * Builds shared Compose pieces for the app's screens: a two-way mode switcher, a top-bar account
 * menu, photo display and capture controls, and small styled cards, pills and badges. The account
 * menu keeps its open and dialog flags in remembered state and shows the settings item that
 * matches AppMode.isShop(). Its sign-out path asks for confirmation, then calls signOut and
 * navigates to Login. Photo display goes through StoredPhoto, which resolves an id to a local file
 * with PhotoStore.ensureLocal. PersonAvatar and PhotoPickerRow reuse StoredPhoto, and the picker
 * sends camera or gallery results through importPhoto, which reports the new id or an error
 * through callbacks.
 */
package com.torvotor.ujkhataapp.presentation.common

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.security.AppLock
import com.torvotor.ujkhataapp.core.theme.Brand100
import com.torvotor.ujkhataapp.core.theme.Brand200
import com.torvotor.ujkhataapp.core.theme.Brand300
import com.torvotor.ujkhataapp.core.theme.Brand50
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.theme.Gold100
import com.torvotor.ujkhataapp.core.theme.Gold300
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.AppMode
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.ThemeViewModel
import com.torvotor.ujkhataapp.presentation.auth.AuthViewModel
import com.torvotor.ujkhataapp.presentation.navigation.Screen
import com.torvotor.ujkhataapp.presentation.shop.GstChoiceDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Girvi / Dukaan mode switcher: two segments with icons and one-line subtitles
 * that set [AppMode].
 */
@Composable
fun ModeSwitcher(modifier: Modifier = Modifier) {
    // The outer Row draws one rounded, bordered track. The 4.dp inner padding leaves a gap between
    // the track border and the highlighted segment inside it.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))
            .padding(4.dp),
    ) {
        // selected is the negation of the Shop segment's flag, so exactly one of the two segments
        // is highlighted for any value of AppMode.isShop(). Both segments take weight 1f and split
        // the width evenly.
        ModeOption(
            label = t("Girvi", "गिरवी", "Girvi"),
            subLabel = t("Loans on jewellery", "गहनों पर कर्ज़", "Gehno par karz"),
            icon = Icons.Default.AccountBalanceWallet,
            selected = !AppMode.isShop(),
            modifier = Modifier.weight(1f),
            onClick = { AppMode.set(false) },
        )
        // Tapping a segment calls AppMode.set even when that segment is already selected, because
        // nothing here compares against the current mode first.
        ModeOption(
            label = t("Shop", "दुकान", "Dukaan"),
            subLabel = t("Stock & billing", "स्टॉक और बिल", "Stock aur bill"),
            icon = Icons.Default.Storefront,
            selected = AppMode.isShop(),
            modifier = Modifier.weight(1f),
            onClick = { AppMode.set(true) },
        )
    }
}

/**
 * Only the background colour is animated. fg switches at once, so text and icon colours change
 * immediately while the fill fades between Brand500 and transparent.
 */
@Composable
private fun ModeOption(
    label: String,
    subLabel: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val bg by animateColorAsState(
        if (selected) Brand500 else Color.Transparent, label = "modeBg"
    )
    val fg = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected segment tints its icon Gold100 while its text is white. An unselected segment
        // uses fg for both.
        Icon(icon, null, modifier = Modifier.size(22.dp),
            tint = if (selected) Gold100 else fg)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(label, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The subtitle is limited to one line at 80% of the text colour's alpha and ends in an
            // ellipsis when too long. The title is also cut at one line, but with no ellipsis.
            Text(subLabel, color = fg.copy(alpha = 0.8f), fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Account menu (opens from the top bar): shows who is signed in (initial, name, email),
 * app settings, and "Sign Out", which signs out and navigates to Login.
 */
@Composable
fun AccountMenu(
    authViewModel: AuthViewModel,
    themeViewModel: ThemeViewModel,
    navController: NavController,
) {
    // Both flows are collected as Compose state, so a change in the signed-in user or in dark mode
    // recomposes the menu.
    val authState by authViewModel.state.collectAsState()
    val isDark by themeViewModel.isDarkMode.collectAsState()
    // The return happens before any remember call, so the menu's flags exist only while a user is
    // present and start again at false after the next sign-in.
    val user = authState.user ?: return  // not signed in → no menu at all

    // open drives the DropdownMenu, and each of the other three flags shows one dialog or sheet.
    // Every menu item sets open to false before raising its flag, so the menu and an overlay are
    // not shown together.
    var open by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    var pickingGst by remember { mutableStateOf(false) }
    var editingRules by remember { mutableStateOf(false) }
    // The context is needed later to reach a FragmentActivity for the app-lock toggle.
    val context = androidx.compose.ui.platform.LocalContext.current

    // Each overlay is composed only while its flag is true. Its dismiss callback clears that flag,
    // which removes the overlay on the next recomposition.
    if (editingRules) {
        InterestRulesSheet(onDismiss = { editingRules = false })
    }

    if (pickingGst) {
        GstChoiceDialog(cancellable = true, onDismiss = { pickingGst = false })
    }

    // Sign-out runs only from the confirm button. Dismissing just hides the dialog and leaves the
    // user signed in.
    if (confirmSignOut) {
        ConfirmDialog(
            title = t("Sign Out?", "लॉग आउट करें?", "Logout karein?"),
            message = t(
                "You'll need to sign in again with Google to access your data.",
                "अपना डेटा देखने के लिए आपको Google से फिर से लॉग इन करना होगा।",
                "Apna data dekhne ke liye aapko Google se phir se login karna hoga.",
            ),
            confirmLabel = t("Sign Out", "लॉग आउट", "Logout"),
            destructive = true,
            onConfirm = {
                confirmSignOut = false
                authViewModel.signOut()
                navController.navigate(Screen.Login.route) {
                    // popUpTo(0) with inclusive = true is the common Navigation idiom for clearing
                    // the whole back stack, so Back from Login does not return to earlier screens.
                    // The flag is cleared before signOut and navigate, so the dialog is gone at
                    // the next recomposition.
                    popUpTo(0) { inclusive = true }
                }
            },
            onDismiss = { confirmSignOut = false },
        )
    }

    // TopStart alignment anchors the DropdownMenu to the avatar button inside this Box.
    Box(contentAlignment = Alignment.TopStart) {
        // The initial is the first character of displayName, else of email, else '?', uppercased.
        // A display name starting with "m" gives "M". An empty display name falls through to the
        // email because firstOrNull returns null. No name and no email gives "?".
        IconButton(onClick = { open = true }) {
            // Avatar circle: initial of display name or email.
            val initial = (user.displayName?.firstOrNull() ?: user.email?.firstOrNull() ?: '?')
                .uppercaseChar()
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape)
                    .background(Gold300.copy(alpha = 0.3f))
                    .border(1.5.dp, Gold300, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(initial.toString(), color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        // The menu body is a header with name and email, a divider, then items in fixed order.
        // Either the interest-rules item or the GST item appears, depending on mode.
        DropdownMenu(
            expanded = open, onDismissRequest = { open = false },
            shape = RoundedCornerShape(18.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Without a display name, the header shows a generic signed-in label. The email
                // line is left out when email is null.
                Text(user.displayName ?: t("Signed in", "लॉग इन है", "Login hai"),
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                user.email?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Backup & storage is the only item that navigates rather than opening an overlay.
            DropdownMenuItem(
                text = {
                    Text(t(
                        "Backup & storage",
                        "बैकअप और स्टोरेज",
                        "Backup aur storage",
                    ), fontWeight = FontWeight.Bold)
                },
                onClick = {
                    open = false
                    navController.navigate(Screen.Storage.route)
                },
                leadingIcon = { Icon(Icons.Default.Backup, null) },
            )
            // App lock (fingerprint / PIN) — shown in both Girvi and shop modes.
            DropdownMenuItem(
                text = {
                    Text(
                        (if (AppLock.enabled)
                            "🔒 " else "🔓 ") +
                            t("App lock (fingerprint / PIN)",
                                "ऐप लॉक (फ़िंगरप्रिंट / पिन)",
                                "App lock (fingerprint / PIN)"),
                        fontWeight = FontWeight.Bold)
                },
                onClick = {
                    open = false
                    val a = context as? androidx.fragment.app.FragmentActivity
                    if (a != null) {
                        // The lock emoji, the trailing icon and this call all read
                        // AppLock.enabled, and the call requests the opposite of the current
                        // value. If the context is not a FragmentActivity, the click only closes
                        // the menu. Messages from the callback are shown as long toasts on that
                        // activity.
                        AppLock.setEnabled(
                            a, !AppLock.enabled,
                        ) { msg ->
                            android.widget.Toast.makeText(
                                a, msg, android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                },
                leadingIcon = { Icon(Icons.Default.Fingerprint, null) },
                trailingIcon = {
                    Icon(if (AppLock.enabled) Icons.Default.Lock else Icons.Default.LockOpen, null)
                },
            )

            // Girvi-mode setting: interest rules.
            if (!AppMode.isShop()) {
                // Interest rules appear only in Girvi mode and GST only in Shop mode, since the
                // two conditions are opposites. This item just raises editingRules, and
                // InterestRulesSheet is composed above on the next recomposition.
                DropdownMenuItem(
                    text = {
                        Text(t(
                            "Interest rules & WhatsApp",
                            "ब्याज नियम और WhatsApp",
                            "Interest rules & WhatsApp",
                        ), fontWeight = FontWeight.Bold)
                    },
                    onClick = {
                        open = false
                        editingRules = true
                    },
                    leadingIcon = { Icon(Icons.Default.Percent, null) },
                )
            }

            // Shop-mode setting: GST.
            if (AppMode.isShop()) {
                DropdownMenuItem(
                    text = {
                        Text(t("GST settings", "GST सेटिंग्स", "GST settings"),
                            fontWeight = FontWeight.Bold)
                    },
                    onClick = {
                        open = false
                        pickingGst = true
                    },
                    leadingIcon = { Icon(Icons.Default.Receipt, null) },
                )
            }

            // Light/dark toggle.
            DropdownMenuItem(
                text = {
                    Text(
                        if (isDark) t("Light mode", "लाइट मोड", "Light mode")
                        else t("Dark mode", "डार्क मोड", "Dark mode"),
                        fontWeight = FontWeight.Bold,
                    )
                },
                onClick = {
                    open = false
                    themeViewModel.toggleDarkMode()
                },
                leadingIcon = {
                    Icon(if (isDark) Icons.Default.LightMode else Icons.Default.DarkMode, null)
                },
            )
            // The Sign Out item only opens the confirmation dialog and does not call signOut
            // itself.
            DropdownMenuItem(
                text = { Text(t("Sign Out", "लॉग आउट", "Logout"), color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold) },
                onClick = { open = false; confirmSignOut = true },
                leadingIcon = {
                    Icon(Icons.AutoMirrored.Filled.Logout, null,
                        tint = MaterialTheme.colorScheme.error)
                },
            )
        }
    }
}

/**
 * Renders a locally-stored photo by id (fetched through [PhotoStore.ensureLocal]),
 * or a placeholder when none is available.
 */
@Composable
fun StoredPhoto(
    photoId: String,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit,
) {
    // Keying remember on photoId resets file to null when the id changes, so the previous photo is
    // not shown while the new one loads.
    var file by remember(photoId) { mutableStateOf<java.io.File?>(null) }
    // LaunchedEffect restarts for each new photoId and cancels the earlier lookup. A blank id
    // skips PhotoStore entirely and keeps the placeholder, and a null result from ensureLocal
    // leaves the placeholder too.
    LaunchedEffect(photoId) { file = if (photoId.isBlank()) null else PhotoStore.ensureLocal(photoId) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Copying the delegated state into a local val lets the null check smart-cast it to File.
        val f = file
        if (f != null) {
            // matchParentSize makes the image take the Box's size without adding to it, so the
            // size comes from the caller's modifier. ContentScale.Crop fills that area and crops
            // the overflow.
            AsyncImage(model = f, contentDescription = null,
                modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            placeholder()
        }
    }
}

/**
 * Circular avatar showing a person's photo if set, else their initials.
 */
@Composable
fun PersonAvatar(photoId: String, initials: String, size: Dp = 46.dp) {
    // The initials scale with the avatar. At the default 46.dp the text is 46 × 0.36 = 16.56 sp,
    // and at 60.dp it is 21.6 sp.
    StoredPhoto(
        photoId = photoId,
        modifier = Modifier.size(size).clip(CircleShape).background(Brand100)
            .border(1.5.dp, Gold300.copy(alpha = 0.7f), CircleShape),
        placeholder = {
            Text(initials, color = Brand700,
                fontSize = (size.value * 0.36f).sp, fontWeight = FontWeight.Bold)
        },
    )
}

/**
 * "Add a photo" row: a thumbnail circle/rounded-square plus Take/Pick/Remove actions.
 */
@Composable
fun PhotoPickerRow(
    photoId: String,
    circular: Boolean,
    placeholderIcon: ImageVector,
    label: String,
    onPicked: (String) -> Unit,
    onRemove: () -> Unit,
    onPhotoClick: (() -> Unit)? = null,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The gallery result is null when the picker closes without a choice, and then nothing is
    // imported.
    val pickGallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: android.net.Uri? ->
        if (uri != null) importPhoto(scope, { busy = it }, { error = it }, onPicked, uri)
    }
    // Camera capture writes to a FileProvider URI we created.
    val captureUri = remember {
        // mkdirs makes sure the camera folder under cacheDir exists before a URI is built for a
        // file inside it. The file itself need not exist yet, because the camera writes it.
        val dir = java.io.File(context.cacheDir, "camera").apply { mkdirs() }
        val f = java.io.File(dir, "capture.jpg")
        // remember with no key builds this URI once while the row stays composed, and every
        // capture targets the same capture.jpg, so each new photo overwrites the last one.
        // getUriForFile throws if the authority does not match a FileProvider declared for the
        // app.
        androidx.core.content.FileProvider.getUriForFile(
            context, "com.torvotor.ujkhataapp.fileprovider", f,
        )
    }
    // TakePicture reports only success or failure. On false nothing is imported, and the shown
    // photo stays as it was.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success: Boolean ->
        if (success) importPhoto(scope, { busy = it }, { error = it }, onPicked, captureUri)
    }

    // The same shape clips the thumbnail and draws its border, so both follow the circular flag.
    val shape = if (circular) CircleShape else RoundedCornerShape(18.dp)

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Thumbnail (tappable when an action is supplied and a photo is set).
        Box(contentAlignment = Alignment.Center) {
            // The border turns Gold300 once a photo id is set. The thumbnail becomes clickable
            // only when there is both a photo id and an onPhotoClick callback; otherwise the plain
            // Modifier adds nothing.
            StoredPhoto(
                photoId = photoId,
                modifier = Modifier.size(92.dp).clip(shape)
                    .background(Brand50)
                    .border(1.5.dp, if (photoId.isNotBlank()) Gold300 else Brand200, shape)
                    .then(if (photoId.isNotBlank() && onPhotoClick != null)
                        Modifier.clickable { onPhotoClick() } else Modifier),
                placeholder = {
                    Icon(placeholderIcon, null, modifier = Modifier.size(38.dp),
                        tint = Brand300)
                },
            )
            // Drawn after StoredPhoto in the centred Box, the spinner sits on top of the thumbnail
            // during an import.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp),
                    color = Brand500, strokeWidth = 3.dp)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(6.dp))
            // Both buttons are disabled while busy, so a second import cannot start until the
            // first one finishes.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Camera capture.
                FilledTonalButton(
                    onClick = { takePicture.launch(captureUri) }, enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = Brand50, contentColor = Brand700),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Icon(Icons.Default.CameraAlt, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(t("Take Photo", "फ़ोटो लें", "Photo lein"))
                }
                OutlinedButton(
                    onClick = {
                        pickGallery.launch(androidx.activity.result.PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = !busy, shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Icon(Icons.Default.PhotoLibrary, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(t("Gallery", "गैलरी", "Gallery"))
                }
            }
            // Remove appears only when a photo id is set. It calls onRemove directly, and no
            // import or deletion happens here.
            if (photoId.isNotBlank()) {
                TextButton(
                    onClick = onRemove, enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) {
                    Icon(Icons.Default.Delete, null, Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(4.dp))
                    Text(t("Remove", "हटाएं", "Hatayein"),
                        color = MaterialTheme.colorScheme.error)
                }
            }
            // An error stays visible until the next import starts, because importPhoto clears it
            // only at that point.
            error?.let {
                Text(it, color = UnpaidRed, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Import [uri] via [PhotoStore] and report the new id (or a friendly error). */
private fun importPhoto(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    onPicked: (String) -> Unit,
    uri: android.net.Uri,
) {
    // busy and error are set before the launch, so the buttons disable and old errors disappear on
    // the next recomposition, even before the import coroutine runs.
    setBusy(true)
    setError(null)
    scope.launch {
        // runCatching turns any exception from importFromUri into the failure branch. The
        // exception is dropped, and the user sees one fixed message. On success, the returned id
        // goes to onPicked, which decides what to do with it.
        runCatching { PhotoStore.importFromUri(uri) }
            .onSuccess { onPicked(it) }
            .onFailure {
                setError(t(
                    "Couldn't read that photo. Try another.",
                    "यह फ़ोटो नहीं खुली। कोई दूसरी चुनें।",
                    "Yeh photo nahi khuli. Koi doosri chunein.",
                ))
            }
        // busy is cleared after either branch, so success and failure both re-enable the buttons.
        // The scope comes from rememberCoroutineScope in the caller, so leaving the composition
        // cancels this coroutine.
        setBusy(false)
    }
}

/** Reusable rounded surface card, clickable when [onClick] is given. */
@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both branches share these colours, the 20.dp shape, the outline border, zero elevation and
    // 16.dp content padding. Only clickability differs.
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    val shape = RoundedCornerShape(20.dp)
    // Material3's Card overload that takes onClick makes the whole card clickable with a ripple.
    // The else branch uses the overload without onClick, so cards without a handler stay
    // non-interactive.
    if (onClick != null) {
        Card(
            onClick = onClick, modifier = modifier, shape = shape, colors = colors,
            elevation = CardDefaults.cardElevation(0.dp), border = border,
        ) { Column(modifier = Modifier.padding(16.dp), content = content) }
    } else {
        Card(
            modifier = modifier, shape = shape, colors = colors,
            elevation = CardDefaults.cardElevation(0.dp), border = border,
        ) { Column(modifier = Modifier.padding(16.dp), content = content) }
    }
}

/** Small colored pill for short status labels. */
@Composable
fun StatusPill(text: String, color: Color) {
    // RoundedCornerShape(50) uses 50 percent corners, so the pill's ends are fully round at any
    // width. The background is the text colour at 12% alpha.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Rounded square icon badge. */
@Composable
fun IconBadge(icon: ImageVector, color: Color = Brand500, size: Dp = 40.dp) {
    // The tile uses the same 12% tint of color as StatusPill, behind an icon drawn in the full
    // colour.
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon size follows the badge: the default 40.dp badge gives a 22.dp icon.
        Icon(imageVector = icon, null, modifier = Modifier.size(size * 0.55f), tint = color)
    }
}
