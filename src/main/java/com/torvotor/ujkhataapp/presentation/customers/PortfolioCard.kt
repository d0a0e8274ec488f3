package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.theme.Gold100
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.PortfolioSummary

/** Portfolio totals at the top of the customer list: outstanding, collected and customers. */
@Composable
fun PortfolioCard(portfolio: PortfolioSummary) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(Brand700, Brand500)))
            .padding(18.dp),
    ) {
        Text(t("Total outstanding", "कुल बकाया", "Kul baaki"),
            color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        Text(portfolio.totalUnpaid.toIndianRupees(), color = Color.White, fontSize = 28.sp,
            fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            Stat(t("Principal", "मूलधन", "Mooldhan"), portfolio.unpaidPrincipal.toIndianRupees(),
                Modifier.weight(1f))
            Stat(t("Interest", "ब्याज", "Byaj"), portfolio.unpaidInterest.toIndianRupees(),
                Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = Color.White.copy(alpha = 0.25f))
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            Stat(t("Collected", "वसूला", "Vasool"), portfolio.totalPaid.toIndianRupees(),
                Modifier.weight(1f))
            Stat(t("Collection rate", "वसूली दर", "Vasooli dar"),
                "${"%.0f".format(portfolio.collectionRate)}%", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            t("${portfolio.activeCustomers} of ${portfolio.totalCustomers} customers with dues",
                "${portfolio.totalCustomers} में से ${portfolio.activeCustomers} ग्राहकों पर बकाया",
                "${portfolio.totalCustomers} mein se ${portfolio.activeCustomers} grahakon par baaki"),
            color = Gold100, fontSize = 12.sp,
        )
    }
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
        Text(value, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
