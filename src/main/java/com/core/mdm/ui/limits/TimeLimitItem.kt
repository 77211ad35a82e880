/*
 * Draws one tappable row in a lazy list of apps, showing the app's label and package name beside a
 * "Set limit" caption. Tapping the row writes the package and label pair into the shared editing
 * state, which signals which app's limit is being edited.
 */
package com.core.mdm.ui.limits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.AppColors
import com.core.mdm.ui.theme.GlassShape

/**
 * Holds the app list, theme colours and editing state, and is called once per list index to draw
 * that entry.
 */
internal class TimeLimitItem(
    private val items: List<Map<String, Any>>,
    private val c: AppColors,
    private val editing: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val app = items[index]
        // A missing or non-String "pkg" throws, while a bad "label" just falls back to an empty
        // string.
        val pkg = app["pkg"] as String
        val label = app["label"] as? String ?: ""
        // Opens the limit editor for this app
        val onClick = remember(pkg, label) { { editing.value = pkg to label } }
        Row(
            modifier = Modifier.fillMaxWidth().clip(GlassShape)
                .background(c.card).border(1.dp, c.cardBorder, GlassShape)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives this column all the width left after the caption, so long names are
            // cut with an ellipsis instead of pushing the caption off.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    label,
                    color = c.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    pkg,
                    color = c.textSecondary, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // This caption has no click handler of its own, so a tap on it is handled by the row.
            Text(
                "Set limit",
                color = c.cyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}
