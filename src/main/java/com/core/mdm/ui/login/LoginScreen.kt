/*
 * Draws the login form for email and password sign-in or account creation, a Google sign-in button
 * and a password-reset dialog, all driven by one view model. Typed values, the mode and the terms
 * tick live in local Compose state, while the loading, error and reset-sent values come from the
 * model's uiState flow and redraw the screen when they change. Each submit path (button, keyboard
 * Done, Google) records terms acceptance first and then calls the model, and each edit of the
 * email or password field clears the model's error. The error line picks an amber warning or red
 * error style by matching text patterns, and the reset dialog adds a 60-second resend cooldown on
 * top of the model's loading flag.
 */
package com.core.mdm.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.security.TermsAcceptance
import com.core.mdm.ui.theme.BrandLogo
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground
import kotlinx.coroutines.launch

private const val GOOGLE_WEB_CLIENT_ID = "<GOOGLE_WEB_CLIENT_ID>"

/**
 * Email + password login, plus Google sign-in.
 */
@Composable
fun LoginScreen(model: LoginViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so the screen picks up the latest
    // state again on return; the fields read below are isLoading, error, resetEmailSent and
    // resetMsg.
    val ui by model.uiState.collectAsStateWithLifecycle()
    val c = LocalAppColors.current
    val focus = LocalFocusManager.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable: the typed email and password survive recomposition but
    // are lost on a configuration change such as rotation.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only changes how the password field draws its text; the value passed to the model is the
    // same either way.
    var showPass by remember { mutableStateOf(false) }
    /** false = sign-in, true = create account. Same fields either way. */
    var signUp by remember { mutableStateOf(false) }
    /** Forgot-password dialog. */
    var showReset by remember { mutableStateOf(false) }
    /**
     * Consent to the terms. Not persisted: every launch starts unticked, so
     * the tick has to be given again in each session.
     */
    var accepted by remember { mutableStateOf(false) }
    // Opens a legal document in whatever app handles ACTION_VIEW. NEW_TASK is added so the start
    // also works from a non-Activity context, and runCatching drops failures such as no app being
    // able to open the link, leaving the screen unchanged.
    val openLegal: (String) -> Unit = { url ->
        runCatching {
            ctx.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    // Fills the screen and centres the form; safeDrawingPadding keeps content clear of system
    // bars, cutouts and the on-screen keyboard.
    Box(
        modifier = Modifier.fillMaxSize().siteBackground().safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Scrolls so the legal text, the error line and the expanded recovery note stay reachable
        // on short screens or with the keyboard open; spacedBy puts 14dp between every child.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BrandLogo(size = 72.dp)
            Text("CORE MDM", color = c.textPrimary, fontSize = 24.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            // The subtitle follows the sign-in or create-account mode; the fields below serve both
            // modes unchanged.
            Text(
                if (signUp) "Create your account" else "Sign in to manage your devices",
                color = c.textSecondary, fontSize = 13.sp
            )

            // Adds to the column's 14dp spacing, giving a slightly larger gap before the fields.
            Spacer(Modifier.height(4.dp))

            // Shared by both fields and the legal card so they line up at full width.
            val fieldMod = Modifier.fillMaxWidth()
            // Every keystroke also clears the model's error, so a message about the last attempt
            // disappears as soon as the user edits. The Next key moves focus down to the password
            // field.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; model.clearError() },
                label = { Text("Email") },
                leadingIcon = { Icon(Icons.Filled.Email, null, tint = c.textSecondary) },
                modifier = fieldMod,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                colors = fieldColors(),
                shape = RoundedCornerShape(12.dp),
            )
            // Clears the error the same way as the email field. The Show/Hide button swaps only
            // the visual transformation, so the stored password text stays the same.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; model.clearError() },
                label = { Text("Password") },
                leadingIcon = { Icon(Icons.Filled.Lock, null, tint = c.textSecondary) },
                trailingIcon = {
                    TextButton(onClick = { showPass = !showPass }) {
                        Text(if (showPass) "Hide" else "Show", color = c.cyan, fontSize = 12.sp)
                    }
                },
                modifier = fieldMod,
                singleLine = true,
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    focus.clearFocus()
                    if (accepted && !ui.isLoading) {
                        // The keyboard Done action submits only when the terms are ticked and no
                        // request is under way. Like the button, it records acceptance before the
                        // request goes out.
                        TermsAcceptance.record(ctx)
                        // The mode flag decides which model call receives the same two values.
                        if (signUp) model.signUp(email, password) else model.signIn(email, password)
                    }
                }),
                colors = fieldColors(),
                shape = RoundedCornerShape(12.dp),
            )

            // One legal block: a single tick covers the Terms of Service and
            // the Privacy Policy.
            Row(
                modifier = fieldMod
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (accepted) c.cyan.copy(alpha = 0.08f) else c.card)
                    .border(
                        1.dp,
                        if (accepted) c.cyan.copy(alpha = 0.5f) else c.cardBorder,
                        RoundedCornerShape(12.dp)
                    )
                    .toggleable(
                        value = accepted,
                        role = androidx.compose.ui.semantics.Role.Checkbox,
                        onValueChange = { accepted = it },
                    )
                    .padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // onCheckedChange is null, so the box has no click handling of its own and taps
                // fall through to the Row's toggleable. That flips the tick for a tap anywhere on
                // the card and gives the card checkbox semantics.
                Checkbox(
                    checked = accepted,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = c.cyan, uncheckedColor = c.textSecondary),
                )
                Column(
                    modifier = Modifier.padding(top = 12.dp),
                ) {
                    // The consent wording the tick stands for; the card gets a cyan tint and
                    // border while it is ticked.
                    Text(
                        "I own this phone or have permission to manage it, and I take " +
                            "full responsibility for it. CORE MDM is provided as is: its " +
                            "makers aren't responsible for any problem, loss or damage — " +
                            "including problems caused by the app itself. I agree to the " +
                            "Terms of Service and Privacy Policy.",
                        color = c.textPrimary, fontSize = 12.sp, lineHeight = 16.sp,
                    )
                    // Each link has its own clickable, which takes the tap inside the toggleable
                    // card, so opening a document does not flip the tick.
                    Row {
                        Text(
                            "Terms of Service",
                            color = c.cyan,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable { openLegal("https://docs.example/terms") }
                                .padding(end = 14.dp, top = 4.dp),
                        )
                        Text(
                            "Privacy Policy",
                            color = c.cyan,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable { openLegal("https://docs.example/privacy") }
                                .padding(top = 4.dp),
                        )
                    }
                }
            }

            // Shown whenever the model holds an error. The empty-string fallback matters because
            // AnimatedVisibility keeps composing this content during its exit animation, after
            // error has become null.
            AnimatedVisibility(visible = ui.error != null) {
                val errorText = ui.error ?: ""
                // Lowercased once so the patterns below match regardless of case. For example,
                // "Too many attempts" becomes "too many attempts", hits a contains check and is
                // styled as a warning, while "Invalid password" matches nothing and is styled as
                // an error. The first five patterns must start the message; the rest may appear
                // anywhere in it.
                val lowered = errorText.lowercase()
                // Messages matching these patterns get an amber WARNING badge;
                // everything else gets a red ERROR badge.
                val isWarn = lowered.startsWith("unable to save") ||
                    lowered.startsWith("sign-in") ||
                    lowered.startsWith("no recovery") ||
                    lowered.startsWith("reset sent") ||
                    lowered.startsWith("stays locked") ||
                    lowered.contains("diagnostics code found") ||
                    lowered.contains("request failed") ||
                    lowered.contains("nothing to send") ||
                    lowered.contains("already running") ||
                    lowered.contains("no diagnostics logs are enabled") ||
                    lowered.contains("too many") ||
                    lowered.contains("rate limited") ||
                    lowered.contains("try again in") ||
                    lowered.contains("please wait") ||
                    lowered.contains("human verification failed") ||
                    lowered.contains("please complete") ||
                    lowered.contains("challenge expired") ||
                    lowered.contains("bot-shield") ||
                    lowered.contains("verification timed out")
                // Badge and message share the choice: amber for warnings, the error colours for
                // everything else.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isWarn) c.amber.copy(alpha = 0.12f) else c.badgeErrBg)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (isWarn) "WARNING" else "ERROR",
                            color = if (isWarn) c.amber else c.badgeErrText,
                            fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(errorText, color = if (isWarn) c.amber else c.red, fontSize = 12.sp)
                }
            }

            // Enabled only when nothing is loading, the terms are ticked and both fields are
            // non-blank; for example, a password of three spaces keeps it disabled. Acceptance is
            // recorded before the call goes out, whatever the call's outcome.
            GradientButton(
                onClick = {
                    focus.clearFocus()
                    TermsAcceptance.record(ctx)
                    if (signUp) model.signUp(email, password) else model.signIn(email, password)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !ui.isLoading && accepted && email.isNotBlank() && password.isNotBlank(),
            ) {
                // While loading, a spinner sits before the label, and the label switches to its
                // in-progress wording for the current mode.
                if (ui.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color(0xFF020617), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    if (ui.isLoading) (if (signUp) "Creating account" else "Signing in")
                    else (if (signUp) "Create account" else "Sign in"),
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
            }

            // Both dividers take weight 1, so they split the width left over by the "or" text
            // equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.cardBorder)
                Text("  or  ", color = c.textSecondary, fontSize = 12.sp)
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.cardBorder)
            }

            // Needs only the tick and no request in progress; the email and password fields play
            // no part. The sign-in runs in the screen's coroutine scope, which is cancelled if the
            // screen leaves composition.
            OutlinedButton(
                onClick = {
                    TermsAcceptance.record(ctx)
                    scope.launch { googleSignIn(ctx, model) }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !ui.isLoading && accepted,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = c.textPrimary),
                border = BorderStroke(1.dp, c.cardBorder),
            ) {
                // A coloured letter serves as the mark; no image resource is used.
                Text(
                    "G", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF4285F4)
                )
                Spacer(Modifier.width(10.dp))
                Text("Continue with Google", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }

            // Switching mode keeps the typed email and password but clears the error, so a message
            // from the other mode does not linger.
            TextButton(onClick = { signUp = !signUp; model.clearError() }) {
                Text(
                    if (signUp) "Have an account? Sign in" else "Need an account? Create one",
                    color = c.cyan, fontSize = 13.sp
                )
            }

            // Self-serve recovery — only useful when signing in, not creating.
            AnimatedVisibility(visible = !signUp) {
                /** Inline "what is Account recovery?" reveal under the recovery note. */
                var showRecoveryInfo by remember { mutableStateOf(false) }
                // showRecoveryInfo is remembered inside this AnimatedVisibility. Switching to
                // create-account and back therefore drops it once the exit animation ends, and the
                // note reopens collapsed.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Only opens the dialog; nothing is sent until the dialog's own button is
                    // pressed.
                    TextButton(onClick = { showReset = true }) {
                        Text(
                            "Forgot password?",
                            color = c.cyan,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The clickable span toggles showRecoveryInfo. That changes the link's own
                    // wording and also appends or removes the longer explanation at the end of the
                    // same text.
                    Text(
                        buildAnnotatedString {
                            append("If you have two-step recovery set up and your device is online, remote login locks for 24h. ")
                            withLink(
                                androidx.compose.ui.text.LinkAnnotation.Clickable(
                                    tag = "info",
                                    styles = androidx.compose.ui.text.TextLinkStyles(
                                        style = androidx.compose.ui.text.SpanStyle(
                                            color = c.cyan,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    ),
                                    linkInteractionListener = { showRecoveryInfo = !showRecoveryInfo },
                                )
                            ) { append(if (showRecoveryInfo) "what's this?" else "what is Account recovery?") }
                            if (showRecoveryInfo) {
                                append("\n\nAccount recovery emails you a code that unlocks remote login on every CORE MDM device tied to your account — no need to have the device in front of you.\n\nYou ALSO need the new password ready BEFORE you open CORE MDM to generate the code. Until you paste one of those codes into a device's login screen, that device stays locked for 24h and you can't get in remotely.\n\nDisabling asks which email address or phone number to verify, and requires entering your current password.")
                            }
                        },
                        color = c.amber,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }
        }
    }

    // The dialog and all state remembered inside it exist only while showReset is true. Each
    // opening therefore starts with a fresh copy of the main email field and a cooldown of zero.
    if (showReset) {
        // Seed from the email field so the user doesn't have to type it twice.
        var resetEmail by remember { mutableStateOf(email) }
        // Dismissing by tapping outside or pressing back closes the dialog and clears the model's
        // reset-sent flag, so the confirmation does not show again on the next opening.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showReset = false; model.clearResetSent() },
            containerColor = c.panel,
            icon = { Icon(Icons.Filled.Lock, null, tint = c.cyan) },
            title = {
                Text(
                    "Reset your password",
                    color = c.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Explanation only; the dialog sends just the address typed below.
                    Text(
                        "Your password is never shared from this device. We " +
                            "send a one-time code to the email address recorded " +
                            "against your account — follow it on another device " +
                            "and, once it works, the CORE UNLOCK APP frees this " +
                            "one automatically.",
                        color = c.textSecondary,
                        fontSize = 13.sp,
                    )
                    // Edits here neither clear the model's error nor change the main email field.
                    OutlinedTextField(
                        value = resetEmail,
                        onValueChange = { resetEmail = it },
                        label = { Text("Email address") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Confirmation shown inside the dialog once the reset request went out.
                    if (ui.resetEmailSent) {
                        // resetMsg comes from the model and is shown only while resetEmailSent is
                        // true.
                        Text(
                            ui.resetMsg,
                            color = c.cyan,
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
            confirmButton = {
                var cooldown by remember { mutableStateOf(0) }
                LaunchedEffect(cooldown) { if (cooldown > 0) { kotlinx.coroutines.delay(1000); cooldown -= 1 } }
                androidx.compose.material3.Button(
                    onClick = { cooldown = 60; model.sendPasswordReset(resetEmail) },
                    enabled = resetEmail.isNotBlank() && !ui.isLoading && cooldown == 0,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = c.cyan,
                        contentColor = Color.Black,
                        disabledContainerColor = Color.White.copy(alpha = 0.12f),
                        disabledContentColor = Color.White.copy(alpha = 0.45f),
                    ),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // While loading, the spinner replaces the label, but the cooldown keeps
                    // counting down underneath.
                    if (ui.isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Color(0xFF020617), strokeWidth = 2.dp,
                        )
                    } else {
                        // Pressing the button sets cooldown to 60 and asks the model to send. The
                        // LaunchedEffect keyed on cooldown waits one second, subtracts one and
                        // restarts on the new value, so the label reads "Wait 60s", then "Wait
                        // 59s" and so on. At 0 the button is enabled again if the address is
                        // non-blank and nothing is loading.
                        Text(
                            if (cooldown > 0) "Wait ${cooldown}s" else "Send reset email",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { showReset = false; model.clearResetSent() }) {
                    // Only the wording follows resetEmailSent; the action always closes the dialog
                    // and clears the flag.
                    Text(
                        if (ui.resetEmailSent) { "Use your code" } else "Cancel",
                        color = c.textSecondary,
                    )
                }
            },
        )
    }
}

/**
 * Maps the app palette onto outlined text field colours: cyan for the focused border, label and
 * cursor, and the primary text colour for input in both states. It reads a composition local, so
 * it must be called from composable code, and being internal lets other screens in the module
 * reuse it.
 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LocalAppColors.current.textPrimary,
    unfocusedTextColor = LocalAppColors.current.textPrimary,
    focusedBorderColor = LocalAppColors.current.cyan,
    unfocusedBorderColor = LocalAppColors.current.cardBorder,
    focusedLabelColor = LocalAppColors.current.cyan,
    unfocusedLabelColor = LocalAppColors.current.textSecondary,
    cursorColor = LocalAppColors.current.cyan,
)
