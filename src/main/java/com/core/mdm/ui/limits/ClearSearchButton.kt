/*
 * Renders a button that empties the shared query state, and renders nothing while the query is
 * empty.
 */
package com.core.mdm.ui.limits

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.core.mdm.ui.theme.AppColors

/** Trailing clear button — shown only while the search query is non-empty. */
internal class ClearSearchButton(
    private val query: MutableState<String>,
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (query.value.isNotEmpty()) {
            // The click lambda is remembered per state object, so recomposition reuses it.
            IconButton(onClick = remember(query) { { query.value = "" } }) {
                ClearSearchIcon(colors).invoke()
            }
        }
    }
}
