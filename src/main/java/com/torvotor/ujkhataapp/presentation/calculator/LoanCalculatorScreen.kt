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
import com.torvotor.ujkhataapp.core.theme.brand500
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar

@Composable
fun LoanCalculatorScreen(navController: NavController) {
    val context = LocalContext.current

    // ── Inputs ───────────────────────────────────────────────────────
    var amountInput by remember { mutableStateOf("") }
    var rateInput   by remember { mutableStateOf("3")  }
    var startMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    // Defaults the end date to exactly 365 days after now, not to the same date next year.
    var endMillis   by remember { mutableStateOf(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000) }
    var showSchedule by remember { mutableStateOf(false) }

    val principal = amountInput.toDoubleOrNull() ?: 0.0
    // An empty or unparseable rate falls back to 3.0, so clearing the field still counts as a
    // positive rate.
    val rate      = rateInput.toDoubleOrNull()   ?: 3.0
    val hasInputs = principal > 0 && rate > 0 && endMillis > startMillis

    // ── Build amortisation schedule ──────────────────────────────────
    val amortisation = remember(principal, rate, startMillis, endMillis) {
        // Uses the same conditions as hasInputs, so the schedule is empty whenever hasInputs is
        // false.
        if (principal <= 0 || rate <= 0 || endMillis <= startMillis) emptyList()
        else buildAmortisation(principal, rate, startMillis, endMillis)
    }

    // An empty schedule sums to 0.0, so the total repayable then equals the principal.
    val totalInterest   = amortisation.sumOf { it.interest }
    val totalRepayable  = principal + totalInterest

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
    val cal = Calendar.getInstance().apply { timeInMillis = currentMillis }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val selected = Calendar.getInstance()
            // Only the date changes; the time of day stays at the moment the dialog was confirmed.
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
    Text(
        text = text,
        modifier = modifier,
        style = if (isHeader) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall,
        fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
        color = if (isHeader) MaterialTheme.colorScheme.onPrimaryContainer else color,
        textAlign = TextAlign.End
    )
}

@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor    = brand500,
    unfocusedBorderColor  = MaterialTheme.colorScheme.outline,
    focusedLabelColor     = brand500
)

// ── Amortisation builder ──────────────────────────────────────────────

fun buildAmortisation(
    principal: Double,
    monthlyRate: Double,
    startMillis: Long,
    endMillis: Long
): List<AmortisationRow> {
    val zone  = ZoneId.systemDefault()
    // Snaps the start to the first of its month. For example, a start of 15 Jan and an end of 10
    // Mar become 1 Jan to 10 Mar, which is 2 whole months.
    var start = Instant.ofEpochMilli(startMillis).atZone(zone).toLocalDate().withDayOfMonth(1)
    val end   = Instant.ofEpochMilli(endMillis).atZone(zone).toLocalDate()

    // There is always at least one row, even when the end date falls in the start month.
    val months = ChronoUnit.MONTHS.between(start, end).toInt().coerceAtLeast(1)
    // The rate is a percent per month, so 3 becomes 0.03.
    val rate   = monthlyRate / 100.0

    val locale = DateFormatter.locale()
    val monthFmt = SimpleDateFormat("MMM yyyy", locale)

    var balance = principal
    return (1..months).map { i ->
        val opening  = balance
        // Interest compounds monthly. For example, 1000 at 3% gives 30 and closes at 1030, and the
        // next month's interest is 30.90.
        val interest = opening * rate
        val closing  = opening + interest
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, while LocalDate months run 1 to 12.
        cal.set(start.year, start.monthValue - 1, 1)
        AmortisationRow(
            month      = i,
            label      = monthFmt.format(cal.time),
            openingBal = opening,
            interest   = interest,
            closingBal = closing
        ).also {
            // The balance and month advance only after this row is built from the current values.
            balance = closing
            start = start.plusMonths(1)
        }
    }
}
