/*
 * Collects the shop name, phone and address in a modal bottom sheet, then builds and shares the
 * girvi receipt PDF for one entry of one customer. The three fields start from the stored shop
 * details. Pressing the button trims the fields, saves them onto a copy of those details and
 * launches a coroutine. That coroutine resolves both photos and runs the receipt generator inside
 * runCatching. It then calls onDismiss on success or shows a localised error on failure, and
 * clears the busy flag in both cases. ReceiptField is the shared single-line input used for all
 * three fields.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.GirviReceiptGenerator
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import kotlinx.coroutines.launch

/**
 * Shares the girvi receipt of one pledged item as a PDF. The shop details printed on its
 * letterhead are pre-filled from [ShopDetails] and saved for next time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptSheet(
    customer: Customer,
    entry: Entry,
    subEntries: List<SubEntry>,
    paymentsMap: Map<String, List<Payment>>,
    onDismiss: () -> Unit
) {
    // The same context is used to load and save the shop details and is handed to the receipt
    // generator.
    val context = LocalContext.current
    // The PDF work is launched from the click handler into this scope, which Compose cancels when
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Read once per opening, so recompositions don't overwrite what is being typed.
    val existing = remember { ShopDetails.load(context) }
    // Each field is seeded from the stored details and then edited freely; no validation is
    // applied, so an empty name or phone is saved and printed as typed.
    var name by remember { mutableStateOf(existing.name) }
    var phone by remember { mutableStateOf(existing.phone) }
    var address by remember { mutableStateOf(existing.address) }
    // busy covers the span from the tap until the generator returns. It disables the button, so a
    // second tap cannot start a second PDF.
    var busy by remember { mutableStateOf(false) }
    // null hides the error line. After a failure it holds the localised message, and the next tap
    // clears it again.
    var failure by remember { mutableStateOf<String?>(null) }

    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Vertical scrolling keeps the fields and the button reachable when the content is taller
        // than the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp)
        ) {
            Text(
                t("Girvi receipt", "गिरवी रसीद", "Girvi raseed"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                t(
                    "${entry.jewellery} · ${customer.customerName}. Your shop details print at the top and are saved for next time.",
                    "${entry.jewellery} · ${customer.customerName}। आपकी दुकान की जानकारी ऊपर छपेगी और सेव रहेगी।",
                    "${entry.jewellery} · ${customer.customerName}. Aapki dukaan ki jaankari upar chhapegi aur save rahegi."
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(14.dp))
            // Each onChange lambda writes the raw text straight back into its state; trimming
            // happens only when the button is pressed.
            ReceiptField(name, { name = it }, t("Shop name", "दुकान का नाम", "Dukaan ka naam"), Icons.Default.Storefront)
            Spacer(Modifier.height(10.dp))
            // Only the phone field asks for a phone keyboard; the other two use ReceiptField's
            // default text keyboard.
            ReceiptField(phone, { phone = it }, t("Shop phone", "दुकान का फ़ोन", "Dukaan ka phone"), Icons.Default.Phone, KeyboardType.Phone)
            Spacer(Modifier.height(10.dp))
            ReceiptField(address, { address = it }, t("Shop address", "दुकान का पता", "Dukaan ka pata"), Icons.Default.LocationOn)
            // The spacer sits inside let, so there is no extra gap when there is no error.
            failure?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = UnpaidRed, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(18.dp))
            // Within the handler the details are saved before the PDF is attempted, so the typed
            // shop details persist even when generation fails.
            Button(
                onClick = {
                    // GSTIN and BIS number are not asked here; the stored ones are kept.
                    val shop = existing.copy(name = name.trim(), phone = phone.trim(), address = address.trim())
                    shop.save(context)
                    busy = true
                    failure = null
                    scope.launch {
                        // Photos are fetched first (downloaded if only in the cloud); a missing
                        // photo prints as an empty box.
                        val photo = entry.photoId.takeIf { it.isNotBlank() }?.let { PhotoStore.ensureLocal(it) }
                        // Like the entry photo, a blank customer photoId skips the lookup and
                        // passes null to the generator.
                        val customerPhoto = customer.photoId.takeIf { it.isNotBlank() }?.let { PhotoStore.ensureLocal(it) }
                        // runCatching turns any exception from generation or sharing into the
                        // failure branch instead of letting it escape the coroutine.
                        runCatching {
                            GirviReceiptGenerator.generateAndShare(
                                context, shop, customer, entry, subEntries, paymentsMap, photo, customerPhoto
                            )
                        }
                            .onSuccess { onDismiss() }
                            .onFailure {
                                // The message text comes from the caught exception and is shown in
                                // the current app language.
                                failure = t(
                                    "Couldn't make the PDF: ${it.message}",
                                    "PDF नहीं बना: ${it.message}",
                                    "PDF nahi bana: ${it.message}"
                                )
                            }
                        // This runs after either branch, so the button is enabled again after a
                        // failure and can be retried with edited details.
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand500, contentColor = Color.White)
            ) {
                // While busy, the share icon is replaced by a small white spinner of the same slot
                // size.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(8.dp))
                Text(t("Share receipt", "रसीद भेजें", "Raseed bhejein"))
            }
        }
    }
}

/**
 * A single-line outlined field with a leading icon and no icon description; keyboardType defaults
 * to plain text.
 */
@Composable
private fun ReceiptField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}
