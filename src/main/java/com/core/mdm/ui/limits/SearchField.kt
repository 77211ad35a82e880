/*
 * Builds the single-line outlined search input bound to a shared query state. Each keystroke
 * writes the new string back into that state. The trailing clear button reads and writes the same
 * state, so clearing it updates the field on the next recomposition. The placeholder, the leading
 * icon and the clear button are built from the sibling composable classes, all with the same
 * colours.
 */
package com.core.mdm.ui.limits

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.core.mdm.ui.theme.AppColors

/**
 * Search field for the app list — 14 dp rounded, themed with the app colours.
 */
internal class SearchField(
    private val query: MutableState<String>,
    private val colors: AppColors,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Reading query.value here subscribes this composable to the state, so any write, from
        // typing or from the clear button, recomposes the field.
        val value = query.value
        OutlinedTextField(
            value = value,
            onValueChange = remember(query) { { updated: String -> query.value = updated } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { SearchPlaceholderText(colors).invoke() },
            leadingIcon = { SearchIcon(colors).invoke() },
            trailingIcon = { ClearSearchButton(query, colors).invoke() },
            singleLine = true, shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary,
                focusedContainerColor = colors.card, unfocusedContainerColor = colors.card,
                cursorColor = colors.accent, focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.cardBorder,
            ),
        )
    }
}
