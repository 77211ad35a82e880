/*
 * Holds shared Compose slot lambdas with fixed text for the login screen's fields and buttons. The
 * ones with a RowScope receiver fit button content slots, and the others fit text-field label
 * slots. As object properties, each lambda is created once and reused across recompositions.
 */
package com.core.mdm.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object LoginScreenComposables {
    internal val emailLabel: @Composable () -> Unit = { Text("Email") }

    internal val passwordLabel: @Composable () -> Unit = { Text("Password") }

    internal val googleButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Continue with Google", fontSize = 15.sp, fontWeight = FontWeight.Medium) }

    internal val doneLabel: @Composable RowScope.() -> Unit =
        { Text("Done", color = Color.Black, fontWeight = FontWeight.Bold) }

    internal val sendLinkLabel: @Composable RowScope.() -> Unit =
        { Text("Send Link", color = Color.Black, fontWeight = FontWeight.Bold) }

    internal val resetEmailLabel: @Composable () -> Unit = { Text("Email") }
}
