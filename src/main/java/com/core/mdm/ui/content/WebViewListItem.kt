/*
 * Draws one row of an app list inside a lazy list: for a given index it reads the app map's
 * package name and label, shows them stacked beside a switch, and sends switch changes back. The
 * switch state comes only from whether the package is in the allowed set. Flipping it just calls
 * onToggle with the package and the new value. So the row changes only when the caller recomposes
 * it with an updated set.
 */
package com.core.mdm.ui.content

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.theme.AppColors
import com.core.mdm.ui.theme.GlassSwitch
import com.core.mdm.ui.theme.GlassShape

internal class WebViewListItem(
    private val items: List<Map<String, Any>>,
    private val c: AppColors,
    private val allowed: Set<String>,
    private val onToggle: (String, Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val app = items[index]
            // The pkg entry is required, and a missing or non-String value makes this cast throw;
            // a missing label falls back to an empty string.
            val pkg    = app["pkg"] as String
            val label  = (app["label"] as? String) ?: ""
            val checked = pkg in allowed
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GlassShape)
                    .background(c.card)
                    .border(1.dp, c.cardBorder, GlassShape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all width left after the spacer and switch, so
                // long labels ellipsize instead of pushing the switch away.
                Column(Modifier.weight(1f)) {
                    Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = c.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(pkg, fontSize = 11.sp, color = c.textSecondary, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(10.dp))
                GlassSwitch(checked = checked, onCheckedChange = { onToggle(pkg, it) })
            }
    }
}
