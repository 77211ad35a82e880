/*
 * Builds the Apps screen's top app bar from three injected values: the theme colours, a back
 * callback and the view model. The title is fixed bold text. The navigation icon only invokes
 * onNavigateBack and leaves navigation to the caller, while the action icon asks the view model to
 * reload the app list. The class keeps no state of its own between recompositions, so each click
 * goes straight to the injected lambda or to the view model.
 */
package com.core.mdm.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.theme.AppColors

/**
 * The opt-in is needed because Material 3 marks TopAppBar as experimental, and without it the
 * compiler flags the call.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class AppsScreenTopBar(private val colors: AppColors, private val onNavigateBack: Function0<Unit>, private val viewModel: AppsViewModel) {
    @Composable
    operator fun invoke() {
        // Only containerColor is overridden here; the other bar colours fall back to the
        // TopAppBarDefaults values.
        TopAppBar(
            title = {
                Text(
                    text = "Apps",
                    color = colors.textPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = { onNavigateBack() },
                    content = { Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = colors.textPrimary,
                    ) },
                )
            },
            actions = {
                IconButton(
                    onClick = { viewModel.loadApps() },
                    content = { Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "Refresh",
                        tint = colors.cyan,
                    ) },
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.navyLight),
        )
    }
}
