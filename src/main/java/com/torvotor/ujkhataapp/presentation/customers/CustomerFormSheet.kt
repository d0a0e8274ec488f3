/*
 * Shows a modal bottom sheet that collects a customer's name, town, phone, email, address, notes
 * and one photo, then builds a Customer from them for the caller to store. Each input lives in its
 * own remembered state, seeded once from the passed customer, so edits stay local until the save
 * button is pressed. Photo picks pass from PhotoPickerRow into a local list, and both ways out of
 * the sheet hand picks to PhotoStore.discardUnsaved: the shared cancel discards all of them, and
 * save discards all but the one kept. A private FormField helper gives each text input the same
 * outlined shape, icon tint and keyboard setup.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Neutral400
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.presentation.common.PhotoPickerRow
import com.torvotor.ujkhataapp.presentation.entries.PhotoViewer

/**
 * Bottom-sheet form for adding or editing a customer.
 * With a [customer], it edits that record; without one, it creates a new Customer.
 *
 * [onSave] receives the complete Customer to persist. Photos picked during this visit
 * that are not kept are discarded through [PhotoStore]; cancelling discards every
 * photo picked here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerFormSheet(
    customer: Customer?,
    onDismiss: () -> Unit,
    onSave: (Customer) -> Unit,
) {
    // Every field is seeded with remember and no key, so the values are read only on first
    // composition. A null customer, or a null property, starts the field empty. If the caller
    // passes a different customer while the sheet stays composed, the fields keep their old text.
    var name by remember { mutableStateOf(customer?.customerName ?: "") }
    var town by remember { mutableStateOf(customer?.customerTown ?: "") }
    var number by remember { mutableStateOf(customer?.number ?: "") }
    var email by remember { mutableStateOf(customer?.email ?: "") }
    var address by remember { mutableStateOf(customer?.address ?: "") }
    var notes by remember { mutableStateOf(customer?.notes ?: "") }
    // A blank photoId means there is no photo. The viewer guard tests for it, and onRemove sets it
    // back to blank. The customer's existing photo is never added to pickedHere, so no path in
    // this sheet discards it.
    var photoId by remember { mutableStateOf(customer?.photoId ?: "") }

    // Photos picked during this visit; discarded on cancel.
    val pickedHere = remember { mutableListOf<String>() }
    // Only opens the viewer while photoId is non-blank, so a stale true flag after the photo is
    // removed shows nothing.
    var viewing by remember { mutableStateOf(false) }

    // Full-screen view of the current photo
    if (viewing && photoId.isNotBlank()) {
        // Titles the viewer with the typed name, or with the localized "Customer photo" label
        // while the name is blank. The trailing lambda closes the viewer by clearing the flag.
        PhotoViewer(
            photoId,
            if (name.isBlank()) t("Customer photo", "ग्राहक की फ़ोटो", "Grahak ki photo") else name,
        ) { viewing = false }
    }

    // isEditing only switches the header text and the save button's icon and label. isValid gates
    // the save button, so a name of only spaces, such as "   ", keeps it disabled.
    val isEditing = customer != null
    val isValid = name.isNotBlank()
    // Skipping the partially expanded state makes the sheet open at full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Shared cancel: discards photos picked here, then dismisses.
    fun cancel() {
        // Discards every id picked in this visit, including ones already replaced by a later pick
        // and the one currently shown. onDismiss runs only after the discards are issued.
        pickedHere.forEach(PhotoStore::discardUnsaved)
        onDismiss()
    }

    // Swiping the sheet away or tapping outside goes through cancel, the same as the close button,
    // so those exits also discard the picks.
    ModalBottomSheet(
        onDismissRequest = { cancel() },
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
    ) {
        // The vertical scroll keeps the lower fields and the save button reachable when the soft
        // keyboard shrinks the visible area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header text follows isEditing: "Edit Customer" when a record was passed in,
                // and "New Customer" otherwise.
                Text(
                    text = if (isEditing) t("Edit Customer", "ग्राहक बदलें", "Grahak badlein")
                    else t("New Customer", "नया ग्राहक", "Naya grahak"),
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The close icon shares cancel with the sheet's own dismiss request, so both exits
                // behave the same way.
                IconButton(onClick = { cancel() }) {
                    Icon(Icons.Default.Close, contentDescription = "Close")
                }
            }

            Spacer(Modifier.height(16.dp))

            // Customer photo, approved inline; the sheet discards unused picks.
            PhotoPickerRow(
                photoId = photoId,
                circular = true,
                placeholderIcon = Icons.Default.Person,
                label = t("Customer photo", "ग्राहक की फ़ोटो", "Grahak ki photo"),
                onPicked = {
                    photoId = it
                    pickedHere += it
                },
                onRemove = { photoId = "" },
                onPhotoClick = { viewing = true },
            )
            // Hint text under the photo picker, localized through t with three variants, like
            // every other label here.
            Text(
                text = t(
                    "Helps you recognise who pledged the jewellery.",
                    "गहना किसने रखा, यह पहचानने में मदद करती है।",
                    "Gehna kisne rakha, yeh pehchaanne mein madad karti hai.",
                ),
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(16.dp))

            // ── Main fields ──
            FormField(
                value = name,
                onValueChange = { name = it },
                label = t("Full Name *", "पूरा नाम *", "Poora naam *"),
                leadingIcon = Icons.Default.Person,
                isRequired = true,
            )

            Spacer(Modifier.height(12.dp))

            // Town is optional, and save only trims it.
            FormField(
                value = town,
                onValueChange = { town = it },
                label = t("Town / Village", "शहर / गाँव", "Shahar / Gaon"),
                leadingIcon = Icons.Default.LocationOn,
            )

            Spacer(Modifier.height(12.dp))

            // KeyboardType.Phone only changes the on-screen keyboard. The text is not checked for
            // digits or length, only trimmed on save.
            FormField(
                value = number,
                onValueChange = { number = it },
                label = t("Phone Number", "फ़ोन नंबर", "Phone number"),
                leadingIcon = Icons.Default.Phone,
                keyboardType = KeyboardType.Phone,
            )

            // This gap is only 4dp because the "Optional Details" label below adds 8dp of vertical
            // padding of its own.
            Spacer(Modifier.height(4.dp))

            // ── Optional fields ──
            Text(
                text = t(
                    "Optional Details",
                    "और जानकारी (ज़रूरी नहीं)",
                    "Aur jaankari (zaroori nahi)",
                ),
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )

            // As with the phone field, the email keyboard type does no format checking.
            FormField(
                value = email,
                onValueChange = { email = it },
                label = t("Email", "ईमेल", "Email"),
                leadingIcon = Icons.Default.Email,
                keyboardType = KeyboardType.Email,
            )

            Spacer(Modifier.height(12.dp))

            // Passing singleLine = false with minLines = 2 lets the address field start two lines
            // tall and grow as the user types.
            FormField(
                value = address,
                onValueChange = { address = it },
                label = t("Full Address", "पूरा पता", "Poora pata"),
                leadingIcon = Icons.Default.Home,
                singleLine = false,
                minLines = 2,
            )

            Spacer(Modifier.height(12.dp))

            // Notes use the same multi-line setup as the address.
            FormField(
                value = notes,
                onValueChange = { notes = it },
                label = t("Internal Notes", "अपने लिए नोट", "Apne liye note"),
                leadingIcon = Icons.Default.Notes,
                singleLine = false,
                minLines = 2,
            )

            // The button below copies the existing customer, or a default Customer() when adding,
            // so fields the form does not show are kept as they were. It trims each text field, so
            // " Ravi " is saved as "Ravi". A record with time 0 or less gets the current time,
            // while a positive time is kept. Before calling onSave, it discards every pick except
            // the final photoId: picking A then B discards A and keeps B, and picking A then
            // removing it discards A.
            Spacer(Modifier.height(24.dp))

            // ── Save / Add button ──
            Button(
                onClick = {
                    val base = customer ?: Customer()
                    val saved = base.copy(
                        customerName = name.trim(),
                        customerTown = town.trim(),
                        number = number.trim(),
                        email = email.trim(),
                        address = address.trim(),
                        notes = notes.trim(),
                        // Keep an existing positive timestamp; otherwise stamp the current time.
                        time = customer?.time?.takeIf { it > 0 } ?: System.currentTimeMillis(),
                        photoId = photoId,
                    )
                    pickedHere.filter { it != photoId }.forEach(PhotoStore::discardUnsaved)
                    onSave(saved)
                },
                enabled = isValid,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brand500,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                // The icon is white to match the label beside it. contentDescription is null
                // because the label text already names the action.
                Icon(
                    imageVector = if (isEditing) Icons.Default.Check else Icons.Default.PersonAdd,
                    contentDescription = null,
                    tint = Color.White,
                )
                // This 8dp gap separates the icon from the label.
                Spacer(Modifier.width(8.dp))
                // The label reads "Save Changes" when editing and "Add Customer" otherwise,
                // matching the icon choice above.
                Text(
                    text = if (isEditing)
                        t("Save Changes", "बदलाव सेव करें", "Badlav save karein")
                    else
                        t("Add Customer", "ग्राहक जोड़ें", "Grahak jodein"),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shared outlined text input for every field in the sheet. Only the keyboard type, line settings
 * and icon vary between call sites. Text passes straight through value and onValueChange, so the
 * caller owns the state.
 */
@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    minLines: Int = 1,
    isRequired: Boolean = false,
) {
    // The leading icon turns brand-coloured once the value has non-blank text and stays grey while
    // it is empty or only whitespace. Only the focused border and label use the brand colour, and
    // the unfocused border follows the theme outline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = {
            Icon(
                leadingIcon,
                contentDescription = null,
                tint = if (value.isNotBlank()) Brand500 else Neutral400,
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Brand500,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            focusedLabelColor = Brand500,
        ),
    )
}
