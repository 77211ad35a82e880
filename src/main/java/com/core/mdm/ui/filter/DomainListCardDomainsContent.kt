/*
 * Draws the body of the domain list card as an object usable wherever an AnimatedVisibilityScope
 * content lambda is expected. It shows a divider and a small subtitle, then one row for each
 * domain in list order. Each row has a close button that hands that row's domain string back
 * through onRemove. The class keeps no state of its own, so what a removal actually does is
 * decided by the onRemove callback.
 */
package com.core.mdm.ui.filter

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.dashboard.PolicyDivider
import com.core.mdm.ui.theme.LocalAppColors

// Animated content of the domain list card: one removable row per domain
internal class DomainListCardDomainsContent(
    private val subtitle: String,
    private val domains: List<String>,
    private val onRemove: (String) -> Unit
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PolicyDivider()
            Text(
                subtitle,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = LocalAppColors.current.textSecondary,
                fontSize = 11.sp,
            )
            // An empty list draws no rows, so only the divider, subtitle and bottom spacer appear.
            // Duplicate strings get separate rows, and both of their buttons pass the same value
            // to onRemove.
            domains.forEach { d ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the domain text all the width left in the row, which keeps
                    // the 32dp remove button at the end even when a name is long.
                    Text(
                        d,
                        modifier = Modifier.weight(1f),
                        color = LocalAppColors.current.textPrimary,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The click lambda captures d, so each button reports the domain of its own
                    // row.
                    IconButton(
                        onClick = { onRemove(d) },
                        modifier = Modifier.size(32.dp),
                        content = { Icon(Icons.Default.Close, contentDescription = "Remove") },
                    )
                }
            }
            // Adds 4dp of space after the last row, or directly after the subtitle when the list
            // is empty.
            Spacer(Modifier.height(4.dp))
        }
    }
}
