/*
 * Draws the Import Blocklist card: a URL field, a Fetch button and, once domains have been
 * imported, their count with a Clear button. It holds the FilterViewModel and the live
 * State<FilterUiState> rather than a snapshot. Every value shown is read from state.value during
 * composition, and every action is a model call (setUrl, fetchBlocklist, clearImported) whose
 * result comes back through that same state. Content is a ColumnScope extension, so it is called
 * from a column's content through with(...) on an instance.
 */
package com.core.mdm.ui.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.dashboard.mdmTextFieldColors
import com.core.mdm.ui.theme.LocalAppColors

/**
 * Content reads state.value during composition, so a change in that state recomposes the card.
 */
internal class ImportBlocklistContent(
    private val model: FilterViewModel,
    private val state: State<FilterUiState>,
) {
    /**
     * The extension receiver forces the call shape with(content) { Content() } inside a
     * ColumnScope lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // 16dp sides and 12dp top and bottom match the rows of the domain list cards on the same
        // screen.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Fixed help text in the secondary colour and small type, so it reads as a caption
            // above the field.
            Text(
                "Paste a URL to a hosts-format or one-domain-per-line blocklist. " +
                    "Imported domains are kept apart from your custom list; fetching again replaces them.",
                color = LocalAppColors.current.textSecondary,
                fontSize = 12.sp
            )

            // The field shows only state.value.blocklistUrl, so typed text appears once setUrl has
            // updated the state.
            OutlinedTextField(
                value = state.value.blocklistUrl,
                onValueChange = { model.setUrl(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = LocalAppColors.current.textPrimary,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                ),
                placeholder = { Text("https://lists.example/hosts.txt", fontSize = 12.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = mdmTextFieldColors()
            )

            // Disabled while isFetching, so a second fetch cannot be started before the first
            // finishes.
            Button(
                onClick = { model.fetchBlocklist() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.value.isFetching,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LocalAppColors.current.cyanDim)
            ) {
                // The spinner and its 8dp gap appear only while fetching, beside the "Fetching…"
                // label.
                if (state.value.isFetching) {
                    // The fixed 16dp size keeps the spinner small enough to sit inside the button
                    // beside the text.
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                // The label follows the same flag as the enabled state, so the button's text and
                // whether it can be pressed always change together.
                Text(if (state.value.isFetching) "Fetching…" else "Fetch & Import")
            }

            // The count and Clear appear only when importedCount is above zero, so there is never
            // a Clear button for an empty import.
            if (state.value.importedCount > 0) {
                // Weight 1 on the count pushes Clear to the end of the row, however long the count
                // is.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // %,d groups digits with the default locale's separator, so 12345 shows as
                    // "12,345" in an English locale.
                    Text(
                        String.format("Imported domains: %,d", state.value.importedCount),
                        modifier = Modifier.weight(1f),
                        color = LocalAppColors.current.textPrimary,
                        fontSize = 13.sp
                    )
                    // Clear is disabled while a fetch runs, so the imported list cannot be cleared
                    // in the middle of a fetch.
                    TextButton(
                        onClick = { model.clearImported() },
                        enabled = !state.value.isFetching,
                        colors = ButtonDefaults.textButtonColors(contentColor = LocalAppColors.current.red)
                    ) {
                        Text("Clear")
                    }
                }
            }
        }
    }
}
