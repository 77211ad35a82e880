/*
 * Defines reusable composable lambdas for the Content Filter screen, stored as top-level values so
 * callers can pass them straight into slot parameters such as titles, icons, placeholders and
 * snackbar hosts. Each lambda reads LocalAppColors.current when it runs, so its colours come from
 * whichever theme provider encloses the place it is composed.
 */
package com.core.mdm.ui.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.theme.LocalAppColors

/**
 * Static composable pieces of the Content Filter screen; colours come from
 * [LocalAppColors].
 */

internal val titleRow: @Composable (() -> Unit) = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The null content description makes screen readers skip this shield, because the
                // "Content Filter" text beside it already names the row.
                Icon(Icons.Filled.Shield, null, Modifier.size(22.dp), tint = LocalAppColors.current.cyan)
                // Leaves a 10.dp gap between the 22.dp icon and the title text.
                Spacer(Modifier.width(10.dp))
                Text("Content Filter", color = LocalAppColors.current.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
/**
 * Unlike the shield in the title, this icon is labelled "Back" so that assistive tools can
 * announce the action it triggers.
 */
internal val backIcon: @Composable (() -> Unit) = {
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = LocalAppColors.current.cyan
                    )
                }
/**
 * Only the styling is changed here; the message and any action are read from the SnackbarData
 * supplied by the host.
 */
internal val filterSnackbar: @Composable ((SnackbarData) -> Unit) = { data ->
                Snackbar(
                    data,
                    modifier = Modifier.padding(12.dp),
                    containerColor = LocalAppColors.current.panel,
                    contentColor = LocalAppColors.current.textPrimary
                )
            }
internal val blocklistUrlPlaceholder: @Composable (() -> Unit) = { Text("https://example.com/blocklist.txt", color = LocalAppColors.current.textSecondary, fontSize = 12.sp) }
/**
 * The RowScope receiver lets this lambda serve as the content of Row-based slots, such as a
 * button's.
 */
internal val clearButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Clear", fontWeight = FontWeight.SemiBold) }
internal val dnsIpLabel: @Composable (() -> Unit) = { Text("DNS IP", color = LocalAppColors.current.textSecondary) }
/**
 * The close icon is drawn at 16.dp and tinted red to mark a destructive remove action.
 */
internal val removeIcon: @Composable (() -> Unit) = {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = "Remove",
                                    modifier = Modifier.size(16.dp),
                                    tint = LocalAppColors.current.red
                                )
                            }
