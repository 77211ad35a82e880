/*
 * Builds Row-scoped content showing the given app label at 14 sp semibold; each call creates a new
 * lambda.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal fun managedAppRowLabel(label: String): @Composable RowScope.() -> Unit = {
  Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
