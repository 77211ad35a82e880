/*
 * Tap button that calls the supplied DNS-clearing callback, drawn with the red clear icon.
 */
package com.core.mdm.ui.policies

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.core.mdm.ui.theme.AppColors

/**
 * Its AnimatedVisibilityScope receiver means it can only be called inside animated visibility
 * content.
 */
@Composable
internal fun AnimatedVisibilityScope.DnsCardClearButton(onClearDns: () -> Unit, c: AppColors) {
    IconButton(onClick = onClearDns) { DnsCardClearIcon(c) }
}
