/*
 * Shows a bottom sheet where the user picks how interest time is counted: a minimum period charged
 * from the first day, and the unit used for time after it. The user can pick one of five presets
 * or set the two parts with chip rows. Every control reads and writes one local rules value that
 * starts from InterestRules.current. A preview recomputes sample interest from that value on every
 * change. Nothing leaves the sheet until Save calls InterestRules.set, and all visible text goes
 * through t with three language variants.
 */
package com.torvotor.ujkhataapp.presentation.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Gold50
import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.InterestRules
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees

import java.time.LocalDate
import java.time.ZoneId

/**
 * Interest rules: a few ready presets, or a custom minimum period charged from
 * day 1 and the way time is counted after it, with a live example. The choice
 * is saved when the button is pressed.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun InterestRulesSheet(onDismiss: () -> Unit) {
    // remember keeps the user's edits across recompositions, and the value is read from
    // InterestRules.current only when the sheet first enters composition. The preset cards and
    // both chip rows share this value. So when the chips happen to produce a preset's pair, that
    // preset card shows as selected too.
    var rules by remember { mutableStateOf(InterestRules.current) }

    // Ready options.
    val presets = listOf(
        Triple(
            t("Day by day", "रोज़ के हिसाब से", "Roz ke hisaab se"),
            t("Only the days passed", "जितने दिन हुए उतना", "Jitne din hue utna"),
            InterestRules(InterestRules.Period.NONE, InterestRules.Period.DAY)
        ),
        Triple(
            t("1st month full", "पहला महीना पूरा", "Pehla mahina poora"),
            t("Full month from day 1, then day by day", "पहले दिन से पूरा महीना, फिर रोज़ का", "Pehle din se poora mahina, phir roz ka"),
            InterestRules(InterestRules.Period.FULL_MONTH, InterestRules.Period.DAY)
        ),
        Triple(
            t("1st half month", "पहला आधा महीना", "Pehla aadha mahina"),
            t("15 days from day 1, then day by day", "पहले दिन से 15 दिन, फिर रोज़ का", "Pehle din se 15 din, phir roz ka"),
            InterestRules(InterestRules.Period.HALF_MONTH, InterestRules.Period.DAY)
        ),
        Triple(
            t("Half months", "आधे महीने", "Aadhe mahine"),
            t("Every part counts as a half month", "हर हिस्सा आधा महीना", "Har hissa aadha mahina"),
            InterestRules(InterestRules.Period.HALF_MONTH, InterestRules.Period.HALF_MONTH)
        ),
        Triple(
            t("Full months", "पूरे महीने", "Poore mahine"),
            t("Every part counts as a full month", "हर हिस्सा पूरा महीना", "Har hissa poora mahina"),
            InterestRules(InterestRules.Period.FULL_MONTH, InterestRules.Period.FULL_MONTH)
        )
    )

    // skipPartiallyExpanded opens the sheet at full height at once, because the content is tall
    // and scrolls inside the sheet instead of stopping at a half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Vertical scrolling lets the presets, both chip rows, the preview and the Save button fit
        // on short screens. The bottom padding keeps the button clear of the sheet's edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Text(t("Interest Rules", "ब्याज के नियम", "Byaaj ke niyam"), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
            Text(
                t("How your shop counts time for girvi interest. Applies to every loan, old and new.",
                    "आपकी दुकान ब्याज का समय कैसे गिनती है। सभी लोन पर लागू, पुराने और नए।",
                    "Aapki dukaan byaaj ka samay kaise ginti hai. Sabhi loan par laagu, purane aur naye."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.height(14.dp))
            Text(t("Quick choice", "जल्दी चुनें", "Jaldi chunein"), style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            // The selected flag compares the whole pair through data-class equality. A custom pair
            // with no matching preset, such as minimum NONE with HALF_MONTH after it, highlights
            // no card.
            presets.forEach { (label, description, preset) ->
                val selected = rules == preset
                // Tapping a card replaces minimum and after together. Choosing a preset therefore
                // overwrites any custom chip choice made before.
                OutlinedCard(
                    onClick = { rules = preset },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(
                        if (selected) 2.dp else 1.dp,
                        if (selected) Brand500 else MaterialTheme.colorScheme.outlineVariant
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(label, fontWeight = FontWeight.Bold)
                            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // Only the matching card shows the check icon, along with its thicker
                        // Brand500 border.
                        if (selected) {
                            Icon(Icons.Rounded.CheckCircle, contentDescription = "Selected", tint = Brand500)
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(t("Or set your own", "या खुद बनाएँ", "Ya khud banayein"), style = MaterialTheme.typography.labelLarge)

            Spacer(Modifier.height(6.dp))
            Text(t("Minimum charged from day 1", "पहले दिन से कम से कम", "Pehle din se kam se kam"),
                style = MaterialTheme.typography.bodyMedium)
            // These chips change only the minimum through copy and keep the current after value.
            // For example, starting from the Full months preset and tapping Day gives a DAY
            // minimum followed by FULL_MONTH counting.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    InterestRules.Period.NONE to t("Nothing", "कुछ नहीं", "Kuch nahi"),
                    InterestRules.Period.DAY to t("Day", "दिन", "Din"),
                    InterestRules.Period.HALF_MONTH to t("Half Month", "आधा महीना", "Aadha Mahina"),
                    InterestRules.Period.FULL_MONTH to t("Month", "महीना", "Mahina")
                ).forEach { (period, label) ->
                    FilterChip(
                        selected = rules.minimum == period,
                        onClick = { rules = rules.copy(minimum = period) },
                        label = { Text(label) },
                        colors = chipColors()
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            Text(t("After that, count", "उसके बाद गिनती", "Uske baad ginti"),
                style = MaterialTheme.typography.bodyMedium)
            // This row offers no NONE, because it sets the counting unit after the minimum. NONE
            // appears only as a minimum choice. Tapping a chip changes only after and keeps the
            // minimum as it is.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    InterestRules.Period.DAY to t("Day by day", "रोज़ का", "Roz ka"),
                    InterestRules.Period.HALF_MONTH to t("Half month", "आधा महीना", "Aadha mahina"),
                    InterestRules.Period.FULL_MONTH to t("Full month", "पूरा महीना", "Poora mahina")
                ).forEach { (period, label) ->
                    FilterChip(
                        selected = rules.counting == period,
                        onClick = { rules = rules.copy(counting = period) },
                        label = { Text(label) },
                        colors = chipColors()
                    )
                }
            }

            // The preview below runs the real calculator on a fixed loan. The user sees money
            // amounts rather than rule names, and the amounts update as soon as rules changes.
            Spacer(Modifier.height(14.dp))
            // Live example of the chosen rules on a fixed loan.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Gold50)
                    .padding(14.dp)
            ) {
                Text(t("Example: ₹10,000 at 2% a month", "उदाहरण: ₹10,000, 2% महीना", "Udaharan: ₹10,000, 2% mahina"),
                    color = Gold700, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // The sample spans are short, about half a month, past one month and well past it.
                // They show how the minimum and the counting unit round a partial period.
                listOf(3, 20, 40, 50).forEach { days ->
                    val zone = ZoneId.systemDefault()
                    // A fixed start date makes the preview repeatable and independent of today's
                    // date. The same rules always show the same amounts.
                    val start = LocalDate.of(2025, 1, 1)
                    fun toMillis(d: LocalDate) = d.atStartOfDay(zone).toInstant().toEpochMilli()
                    // Only totalInterest is shown. The principal and the 2.0 rate match the
                    // ₹10,000 at 2% a month in the heading, and the current rules go in as the
                    // last argument.
                    val interest = InterestCalculator.calculateBalance(
                        10000.0, toMillis(start), 2.0, 0, emptyList(),
                        toMillis(start.plusDays(days.toLong())), rules
                    ).totalInterest
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        Text(t("Comes after $days days", "$days दिन बाद आए", "$days din baad aaye"),
                            modifier = Modifier.weight(1f), color = Color(0xFF5D4037))
                        // toIndianRupees formats the computed interest for display next to its day
                        // count.
                        Text(interest.toIndianRupees(), color = Gold700, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // Save stores the rules before closing. A swipe or outside tap goes straight to
            // onDismiss through onDismissRequest, so edits made in the sheet are dropped.
            Button(
                onClick = { InterestRules.set(rules); onDismiss() },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand500)
            ) { Text(t("Save", "सेव करें", "Save karein"), fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Both chip rows share these colours, so a selected chip looks the same in either row: a Brand500
 * fill with a white label.
 */
@Composable
private fun chipColors() = FilterChipDefaults.filterChipColors(
    selectedContainerColor = Brand500,
    selectedLabelColor = Color.White
)
