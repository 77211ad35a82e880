package com.core.mdm.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Label content of the "Close" button. */
internal val closeButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = "Close",
    fontSize = 15.sp,
    fontWeight = FontWeight.SemiBold)
}
