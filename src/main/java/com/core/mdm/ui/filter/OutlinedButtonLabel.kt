/*
 * Holds a fixed label string and draws it as small 11 sp text inside a Compose row.
 */
package com.core.mdm.ui.filter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class OutlinedButtonLabel(private val lbl: String) {
    @Composable
    fun RowScope.Content() {
        Text(
            lbl,
            fontSize = 11.sp
        )
    }
}
