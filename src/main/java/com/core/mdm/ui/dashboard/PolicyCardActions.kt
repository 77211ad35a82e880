/*
 * Lays out two equal-width buttons side by side that pass taps straight to the dashboard view
 * model, one calling lockDevice and the other reboot. Both are enabled unconditionally and call
 * the view model with no confirmation step in between. Colors come from the passed AppColors, with
 * cyan for lock and a faint yellow for reboot.
 */
package com.core.mdm.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors

@Composable
internal fun ColumnScope.PolicyCardActions(c: AppColors, viewModel: DashboardViewModel) {
    // With 16dp padding on each side and 10dp between buttons, a 332dp-wide row gives each button
    // (332 − 32 − 10) / 2 = 145dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.Top,
    ) {
        // weight(1f) on both buttons splits the leftover width evenly; the fill uses the dimmed
        // cyan while icon and text use full cyan.
        Button(
            onClick  = { viewModel.lockDevice() },
            modifier = Modifier.weight(1f),
            enabled  = true,
            shape    = RoundedCornerShape(10.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor        = c.cyanDim,
            ),
        ) {
            Icon(
                imageVector        = Icons.Filled.Lock,
                contentDescription = null,
                modifier           = Modifier.size(16.dp),
                tint               = c.cyan,
            )
            // The 6dp gap and 16dp icon size match the reboot button below, so changing one
            // without the other makes the pair uneven.
            Spacer(Modifier.width(6.dp))
            Text("Lock Now", color = c.cyan, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        Button(
            onClick  = { viewModel.reboot() },
            modifier = Modifier.weight(1f),
            enabled  = true,
            shape    = RoundedCornerShape(10.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor        = c.yellow.copy(alpha = 0.14f),
            ),
        ) {
            Icon(
                imageVector        = Icons.Filled.RestartAlt,
                contentDescription = null,
                modifier           = Modifier.size(16.dp),
                tint               = c.yellow,
            )
            Spacer(Modifier.width(6.dp))
            Text("Reboot", color = c.yellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
