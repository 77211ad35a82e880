/*
 * Supplies the label of an Add button as an object usable wherever a composable RowScope lambda is
 * expected, drawing the word "Add" in semibold type in the color the caller passes in.
 */
package com.core.mdm.ui.filter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Content of the "Add" button
internal class DomainListCardAddLabel(
    private val iconColor: Color
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            "Add",
            color = iconColor,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
