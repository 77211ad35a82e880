/*
 * Renders a placeholder string as small 12sp text in the theme's secondary text color, as an
 * object usable wherever a no-argument composable lambda is expected.
 */
package com.core.mdm.ui.filter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.LocalAppColors

internal class DomainListCardPlaceholderText(
    private val placeholder: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            placeholder,
            color = LocalAppColors.current.textSecondary,
            fontSize = 12.sp,
        )
    }
}
