/*
 * Compose UI for the organization feature, driven by the `orgId` and `profile` flows on
 * `OrgState`. `OrgScreen` shows `MemberCard` while an org id is set and `JoinCard` otherwise.
 * `JoinCard` holds the code, busy flag, error and previewed org in local state. A lookup through
 * `OrgState.lookUp` fills the preview, which opens a confirm dialog that calls `OrgState.join`.
 * The shared `busy` flag keeps a lookup and a join from overlapping. `OrgLogo` draws a decoded
 * logo or falls back to `BrandLogo`.
 */
package com.core.mdm.ui.org

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.core.mdm.org.OrgState
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.theme.BrandLogo
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground
import kotlinx.coroutines.launch

// Organization screen — two jobs depending on where the user is:
//
//  - Out of any org: type a join code → preview who you'd be joining
//    → confirm. Joining is consent: the org can set rules on your
//    phone, and you're told exactly that before joining.
//  - In one: who manages the phone, their message, what's locked. No
//    "leave" button — only the org's admin can take the phone out.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrgScreen(onNavigateBack: () -> Unit) {
    val colors = LocalAppColors.current
    // Both flows are collected with lifecycle awareness, so the screen recomposes and can switch
    // between the two cards whenever `orgId` moves between null and non-null.
    val orgId by OrgState.orgId.collectAsStateWithLifecycle()
    val profile by OrgState.profile.collectAsStateWithLifecycle()
    Scaffold(
        modifier = Modifier.siteBackground(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { Text("Organization", color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Filled.ArrowBack, "Back", tint = colors.cyan) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.navyLight, titleContentColor = colors.textPrimary),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The branch depends only on `orgId`; `profile` may still be null here, and
            // `MemberCard` copes with that.
            if (orgId != null) MemberCard(profile) else JoinCard()
        }
    }
}

@Composable
private fun MemberCard(profile: com.core.mdm.org.OrgState.Profile?) {
    val colors = LocalAppColors.current
    // The displayed name comes from `OrgState.name()` rather than from `profile`, so it shows even
    // when `profile` is null.
    val name = OrgState.name()
    // A null profile yields an empty rule map, so `locked` is 0 and the locked-settings sentence
    // is left out below.
    val rules = profile?.rules ?: emptyMap()
    // Only rules whose mode is exactly "locked" are counted; other modes do not add to the
    // sentence.
    val locked = rules.values.count { it.mode == "locked" }
    PolicyCard(icon = Icons.Outlined.Apartment, title = "This phone belongs to $name", color = colors.purple) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OrgLogo(72.dp)
            Text(name, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A null, empty or whitespace-only message shows nothing rather than a blank line.
            profile?.message?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // The middle sentence is pluralised from the count: 1 locked rule gives "1 setting is
            // locked…", 3 give "3 settings are locked…", and 0 drops it entirely.
            Text(
                "$name's admins set rules for this phone from the CORE MDM website. " +
                    (if (locked > 0) "$locked setting${if (locked == 1) " is" else "s are"} locked and can't be changed " +
                        "here. " else "") +
                    "Only $name's admin can take this phone out of the organization.",
                color = colors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun JoinCard() {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Preview target — non-null shows the confirm dialog.
    var found by remember { mutableStateOf<Pair<String, com.core.mdm.org.OrgState.Profile>?>(null) }

    // The button and the keyboard Done action both call this, and the `busy` guard keeps a second
    // press from launching another lookup.
    fun lookup() {
        if (busy) return
        // The error is cleared before the request so that, afterwards, "no result and no error"
        // can only mean `lookUp` returned null instead of throwing.
        busy = true; error = null
        scope.launch {
            // A thrown exception sets the network error, and `getOrNull` leaves `found` null; a
            // returned profile pair opens the confirm dialog.
            found = runCatching { OrgState.lookUp(code) }
                .onFailure { error = "Couldn't check the code — are you online?" }
                .getOrNull()
            // Reached when `lookUp` completed without throwing but found nothing.
            if (found == null && error == null) error = "No organization has that code. Check it and try again."
            // Reset on both the success and failure paths, re-enabling the button and hiding the
            // spinner.
            busy = false
        }
    }

    PolicyCard(icon = Icons.Outlined.Apartment, title = "Join an organization", color = colors.purple) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "If a charity, school, group or company gave you a join code, type it here.",
                color = colors.textSecondary, fontSize = 13.sp,
            )
            OutlinedTextField(
                value = code, onValueChange = { code = it.uppercase().filter(Char::isLetterOrDigit).take(12); error = null },
                singleLine = true,
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 18.sp, fontFamily = FontFamily.Monospace),
                placeholder = { Text("e.g. 7KX2M9QD", color = colors.textSecondary) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { lookup() }),
                shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary,
                    focusedBorderColor = colors.cyan, unfocusedBorderColor = colors.cardBorder,
                    cursorColor = colors.cyan,
                ),
            )
            error?.let { Text(it, color = colors.red, fontSize = 12.sp) }
            // The button is enabled only for codes of 8 to 12 characters while nothing is in
            // flight.
            GradientButton(
                onClick = { lookup() },
                enabled = code.length >= 8 && !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                // While busy, the button shows a spinner in place of its label.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Find organization", fontWeight = FontWeight.SemiBold)
            }
        }
    }

    found?.let { (orgId, profile) ->
        val orgName = profile.name.ifBlank { "this organization" }
        AlertDialog(
            onDismissRequest = { if (!busy) found = null },
            icon = { OrgLogo(64.dp, profile.logo) },
            title = { Text("Join $orgName?", color = colors.textPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) },
            text = {
                Text(
                    "Joining $orgName means:\n\n" +
                        "• $orgName's admins can set rules on this phone, " +
                        "including ones you can't change here.\n" +
                        "• \"$orgName\", its logo and message appear on the " +
                        "CORE MDM lock screen.\n" +
                        "• Only $orgName's admin can take this phone out " +
                        "again.",
                    color = colors.textSecondary, fontSize = 14.sp,
                )
            },
            confirmButton = {
                Button(
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.purple),
                    onClick = {
                        busy = true
                        scope.launch {
                            // The typed code is passed along with the org id. On success, clearing
                            // `found` closes the dialog and clearing `code` empties the field.
                            runCatching { OrgState.join(context, orgId, code) }
                                .onSuccess { found = null; code = "" }
                                .onFailure { error = "Couldn't join: ${it.message}"; found = null }
                            // Runs after either outcome, re-enabling the Join and Cancel buttons.
                            busy = false
                        }
                    },
                ) { Text("Join $orgName") }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { found = null }) { Text("Cancel", color = colors.textSecondary) } },
            containerColor = colors.panel,
        )
    }
}

// The org's logo when we have it, otherwise the CORE mark. Logos passed
// in arrive as base64 data (decoded once per change); without one the
// current org's stored bitmap is used.
@Composable
fun OrgLogo(size: Dp, logo: String? = null) {
    // The decode is cached and reruns only when the passed logo or the stored profile's logo
    // differs at recomposition.
    val bitmap = remember(logo, com.core.mdm.org.OrgState.profile.value?.logo) {
        // A non-null `logo` argument is decoded directly. With no argument, the stored org bitmap
        // from `OrgState.logoBitmap()` is used instead.
        if (logo != null) runCatching {
            // The input can be a data URL or bare base64. `substringAfter` strips the "…base64,"
            // prefix, and returns the whole string when there is no prefix.
            val b = Base64.decode(logo.substringAfter("base64,"), Base64.DEFAULT)
            // Invalid base64 throws inside `runCatching`, and unreadable image bytes make
            // `decodeByteArray` return null. Either way `bitmap` ends up null.
            BitmapFactory.decodeByteArray(b, 0, b.size)
        }.getOrNull() else OrgState.logoBitmap()
    }
    // The `Image` is clipped to rounded corners. When the bitmap is null, including a failed
    // decode of a passed logo, the CORE mark is drawn at the same size.
    bitmap?.let {
        Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(size).clip(RoundedCornerShape(16.dp)))
    } ?: BrandLogo(size)
}
