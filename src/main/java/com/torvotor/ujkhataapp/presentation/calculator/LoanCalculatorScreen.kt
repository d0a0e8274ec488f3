/*
 * Computes and shows a month-by-month compound-interest schedule for a loan. LoanCalculatorScreen
 * holds the raw inputs as Compose state, parses them, caches the rows from buildAmortisation and
 * sums them. It then hands these values and setter lambdas to the stateless LoanCalculatorContent.
 * The list shows the input fields, and once the inputs are valid, a summary card, a toggle and the
 * optional month table. Every edit, including dates from showDatePicker, goes back through a
 * setter, recomposes the screen and rebuilds the schedule when principal, rate or either date has
 * changed.
 */
package com.torvotor.ujkhataapp.presentation.calculator

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.navigation.NavController
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.InterestPurple
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar

@Composable
fun LoanCalculatorScreen(navController: NavController) {
    // Kept for the date pickers, which need a Context to create a DatePickerDialog.
    val context = LocalContext.current

    // ── Inputs ───────────────────────────────────────────────────────
    var amountInput by remember { mutableStateOf("") }
    // An empty or unparseable rate falls back to 3.0 below, so clearing this field still computes
    // at 3% per month.
    var rateInput   by remember { mutableStateOf("3")  }
    var startMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    // Defaults to one year ahead: 365L × 86,400,000 ms = 31,536,000,000 ms; the Long literal is
    // needed because that product does not fit in an Int.
    var endMillis   by remember { mutableStateOf(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000) }
    var showSchedule by remember { mutableStateOf(false) }

    // The amount filter lets several dots through, so input such as "1.2.3" fails to parse and
    // counts as 0.0, which makes hasInputs false.
    val principal = amountInput.toDoubleOrNull() ?: 0.0
    val rate      = rateInput.toDoubleOrNull()   ?: 3.0
    // Same three conditions as the guard inside remember, so the hint shows exactly when the
    // schedule is empty.
    val hasInputs = principal > 0 && rate > 0 && endMillis > startMillis

    // ── Build amortisation schedule ──────────────────────────────────
    val amortisation = remember(principal, rate, startMillis, endMillis) {
        if (principal <= 0 || rate <= 0 || endMillis <= startMillis) emptyList()
        else buildAmortisation(principal, rate, startMillis, endMillis)
    }

    // An empty schedule sums to 0.0. Example: 10,000 at 3% over two months gives 300 + 309 = 609
    // interest and 10,609 repayable, which equals the last closing balance because the interest
    // compounds.
    val totalInterest   = amortisation.sumOf { it.interest }
    val totalRepayable  = principal + totalInterest

    // The Scaffold's inner padding is forwarded so the content list can apply it and consume it.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        LoanCalculatorContent(
            navController = navController,
            context = context,
            hasInputs = hasInputs,
            amortisation = amortisation,
            totalRepayable = totalRepayable,
            principal = principal,
            totalInterest = totalInterest,
            amountInput = amountInput,
            rateInput = rateInput,
            startMillis = startMillis,
            endMillis = endMillis,
            showSchedule = showSchedule,
            setAmountInput = { amountInput = it },
            setRateInput = { rateInput = it },
            setStartMillis = { startMillis = it },
            setEndMillis = { endMillis = it },
            setShowSchedule = { showSchedule = it },
            padding = padding
        )
    }
}

// ── Date picker helper ────────────────────────────────────────────────

internal fun showDatePicker(context: Context, currentMillis: Long, onPicked: (Long) -> Unit) {
    // Seeds the dialog with the date of currentMillis in the default time zone.
    val cal = Calendar.getInstance().apply { timeInMillis = currentMillis }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val selected = Calendar.getInstance()
            selected.set(year, month, day)
            onPicked(selected.timeInMillis)
        },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH)
    ).show()
}

// ── Table cell ───────────────────────────────────────────────────────

@Composable
private fun TableCell(
    text: String,
    modifier: Modifier = Modifier,
    isHeader: Boolean = false,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    // Every cell is right-aligned so amounts line up by column; header cells ignore the color
    // argument and always use onPrimaryContainer.
    Text(
        text = text,
        modifier = modifier,
        style = if (isHeader) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall,
        fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
        color = if (isHeader) MaterialTheme.colorScheme.onPrimaryContainer else color,
        textAlign = TextAlign.End
    )
}

/**
 * Shared by all four text fields, so each gets a Brand500 border and label when focused.
 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor    = Brand500,
    unfocusedBorderColor  = MaterialTheme.colorScheme.outline,
    focusedLabelColor     = Brand500
)

// ── Amortisation builder ──────────────────────────────────────────────

fun buildAmortisation(
    principal: Double,
    monthlyRate: Double,
    startMillis: Long,
    endMillis: Long
): List<AmortisationRow> {
    // Each month's interest is charged on the previous month's closing balance, so after n months
    // the closing balance is principal × (1 + rate)^n.
    val zone  = ZoneId.systemDefault()
    // Snapped to the 1st, so the count runs from the start of the start month: for 20 Jan to 10
    // Mar it measures 1 Jan to 10 Mar, which is 2 whole months.
    var start = Instant.ofEpochMilli(startMillis).atZone(zone).toLocalDate().withDayOfMonth(1)
    val end   = Instant.ofEpochMilli(endMillis).atZone(zone).toLocalDate()

    // ChronoUnit counts whole months only, so a range inside one month, such as 1 Mar to 25 Mar,
    // gives 0; that is raised to 1 so there is always at least one row.
    val months = ChronoUnit.MONTHS.between(start, end).toInt().coerceAtLeast(1)
    // monthlyRate is a percentage per month, so 3 becomes 0.03.
    val rate   = monthlyRate / 100.0

    val locale = DateFormatter.locale()
    // One formatter serves every row's month-and-year label in the DateFormatter locale.
    val monthFmt = SimpleDateFormat("MMM yyyy", locale)

    // Carried across iterations: each row's closing balance becomes the next row's opening
    // balance.
    var balance = principal
    return (1..months).map { i ->
        val opening  = balance
        val interest = opening * rate
        val closing  = opening + interest
        val cal = Calendar.getInstance()
        // Calendar months are 0-based while LocalDate.monthValue is 1-based, hence the minus one;
        // the leftover time of day does not appear in the month-year label.
        cal.set(start.year, start.monthValue - 1, 1)
        AmortisationRow(
            month      = i,
            label      = monthFmt.format(cal.time),
            openingBal = opening,
            interest   = interest,
            closingBal = closing
        ).also {
            // Runs after the row is built, and map visits the indices in order, so the balance and
            // the month advance exactly once per row.
            balance = closing
            start = start.plusMonths(1)
        }
    }
}

// ── Calculator body ──────────────────────────────────────────────────

/** The calculator list: top bar, inputs, summary and (on request) the month-by-month table. */
@Composable
internal fun LoanCalculatorContent(
    navController: NavController,
    context: Context,
    hasInputs: Boolean,
    amortisation: List<AmortisationRow>,
    totalRepayable: Double,
    principal: Double,
    totalInterest: Double,
    amountInput: String,
    rateInput: String,
    startMillis: Long,
    endMillis: Long,
    showSchedule: Boolean,
    setAmountInput: (String) -> Unit,
    setRateInput: (String) -> Unit,
    setStartMillis: (Long) -> Unit,
    setEndMillis: (Long) -> Unit,
    setShowSchedule: (Boolean) -> Unit,
    padding: PaddingValues,
) {
    // StartDateButton writes through a MutableState; this one reads and writes the screen's state.
    val startState = remember(startMillis, setStartMillis) {
        // Keyed on startMillis, so a new adapter is made whenever the date changes and the getter
        // never returns an old captured value; writes reach the screen through setStartMillis.
        object : MutableState<Long> {
            override var value: Long
                get() = startMillis
                set(v) = setStartMillis(v)
            /**
             * Destructuring yields the current value and the same setter.
             */
            override fun component1(): Long = value
            override fun component2(): (Long) -> Unit = setStartMillis
        }
    }
    // consumeWindowInsets marks the Scaffold padding as used, so inset-aware children do not add
    // it again.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding),
        contentPadding = PaddingValues(bottom = 40.dp)
    ) {
        // Builds the header and immediately invokes it with this item's LazyItemScope.
        item { LoanCalculatorHeader(navController)(this) }

        item {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                OutlinedTextField(
                    value = amountInput,
                    onValueChange = { v -> setAmountInput(v.filter { it.isDigit() || it == '.' }) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(t("Loan amount", "कर्ज़ की रकम", "Karz ki rakam")) },
                    leadingIcon = { Icon(Icons.Default.CurrencyRupee, null) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors()
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = rateInput,
                    onValueChange = { v -> setRateInput(v.filter { it.isDigit() || it == '.' }) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(t("Interest % per month", "ब्याज % प्रति माह", "Byaj % har mahine")) },
                    leadingIcon = { Icon(Icons.Default.Percent, null) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors()
                )
                Spacer(Modifier.height(10.dp))
                // Both date fields are read-only and split the row equally, so dates change only
                // through their icon buttons.
                Row {
                    OutlinedTextField(
                        value = DateFormatter.dateOnly(startMillis),
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.weight(1f),
                        label = { Text(t("From", "से", "Se")) },
                        trailingIcon = { StartDateButton(context, startState)() },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors()
                    )
                    Spacer(Modifier.width(10.dp))
                    OutlinedTextField(
                        value = DateFormatter.dateOnly(endMillis),
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.weight(1f),
                        label = { Text(t("To", "तक", "Tak")) },
                        trailingIcon = {
                            IconButton(onClick = { showDatePicker(context, endMillis, setEndMillis) }) {
                                Icon(Icons.Default.Event, contentDescription = null)
                            }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors()
                    )
                }
            }
        }

        if (!hasInputs) {
            item {
                Text(
                    t("Enter an amount and an end date after the start date.",
                        "रकम डालें और आखिरी तारीख शुरू की तारीख के बाद चुनें।",
                        "Rakam daalein aur aakhri tareekh shuru ki tareekh ke baad chunein."),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Ends the list builder early, so with invalid inputs only the header, the fields and
            // the hint appear.
            return@LazyColumn
        }

        item { LoanSummaryCard(totalRepayable, amortisation, principal, totalInterest) }
        item {
            // Flips the flag held by the screen; the rows are already computed, so this only adds
            // or removes table items.
            TextButton(
                onClick = { setShowSchedule(!showSchedule) },
                modifier = Modifier.padding(horizontal = 8.dp)
            ) {
                Text(
                    if (showSchedule) t("Hide monthly table", "महीने की तालिका छिपाएँ", "Mahine ki table chhupayein")
                    else t("Show monthly table", "महीने की तालिका दिखाएँ", "Mahine ki table dikhayein"),
                    color = Brand500, fontWeight = FontWeight.SemiBold
                )
            }
        }
        if (showSchedule) {
            // Column weights match LoanTotalsRow (0.8 / 1.2 / 1.1 / 1.2), so the totals line up.
            item {
                // Outer 16 dp and inner 12 dp padding put the header text 28 dp in from each edge,
                // matching the 28 dp padding of the data rows.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    TableCell(t("Month", "महीना", "Mahina"), Modifier.weight(0.8f), isHeader = true)
                    TableCell(t("Opening", "शुरू", "Shuru"), Modifier.weight(1.2f), isHeader = true)
                    TableCell(t("Interest", "ब्याज", "Byaj"), Modifier.weight(1.1f), isHeader = true)
                    TableCell(t("Closing", "आखिर", "Aakhir"), Modifier.weight(1.2f), isHeader = true)
                }
            }
            items(
                count = amortisation.size,
                key = IndexedItemKey({ _, row -> row.month }, amortisation),
                contentType = IndexedItemContentType(amortisation)
            ) { index ->
                val row = amortisation[index]
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 6.dp)) {
                    TableCell(row.label, Modifier.weight(0.8f))
                    TableCell(row.openingBal.toIndianRupees(), Modifier.weight(1.2f))
                    // The interest column is tinted InterestPurple to set it apart from the
                    // balances.
                    TableCell(row.interest.toIndianRupees(), Modifier.weight(1.1f), color = InterestPurple)
                    TableCell(row.closingBal.toIndianRupees(), Modifier.weight(1.2f))
                }
            }
            // Gets the same sums as the summary card, placed after the last month row.
            item { LoanTotalsRow(totalInterest, totalRepayable) }
        }
    }
}
