/*
 * UI tests of the signed-out start and the sign-in flows on MainActivity. Small Compose helpers
 * find fields and buttons by their text and wait for text to appear. In each test the rule chain
 * resets app state, creates the account and turns the screen guard on, and only then launches the
 * activity, so every test starts on the guard setup screen with Next available. onLogin passes
 * that screen. The tests then switch the form's toggle and submit. LoginGateTest covers the
 * signed-in start instead.
 */
package com.core.mdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.security.TermsAcceptance
import com.google.android.signin.GoogleSignInProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

private typealias Compose = AndroidComposeTestRule<*, MainActivity>

private const val EMAIL = "parent@example.com"
private const val PASSWORD = "secret123"

/**
 * field needs a node that accepts text input and has the label. button needs a click action, so
 * plain text with the same words does not match.
 */
private fun Compose.field(label: String) = onNode(hasSetTextAction() and hasText(label))

private fun Compose.button(label: String) = onNode(hasClickAction() and hasText(label))

/**
 * Clears the field first, so a field reused across steps holds only the new text.
 */
private fun Compose.type(label: String, text: String) = field(label).apply { performTextClearance(); performTextInput(text) }

private fun Compose.await(text: String) = waitUntil(5_000) {
    // Searches the unmerged tree for the text as a substring and fails after 5 s. The unmerged
    // tree also reaches text inside merged children such as button labels.
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

private fun Compose.onDashboard() = await("DANGER ZONE")

/** Signed out, the screen guard setup comes first; with the guard on, its Next leads to the form. */
private fun Compose.onLogin() {
    await("Screen guard is on")
    button("Next").performScrollTo().performClick()
    await("Sign in to manage your devices")
}

/** The error badge shows ERROR and the stand-in's own message. */
private fun Compose.assertBadge(message: String) {
    await(message)
    onNodeWithText("ERROR").assertExists()
}

/** Sign-in from a signed-out start (the start's gate: GuardSetupScreen, then LoginScreen). */
@RunWith(AndroidJUnit4::class)
class LoginJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * An existing account, never signed in on this device; the screen guard on; Credential Manager
     * falls back to the manifest's provider.
     */
    private val setup = object : ExternalResource() {
        // Runs after AppStateRule and before the activity launches, so the account exists and no
        // one is signed in when MainActivity first reads auth state.
        override fun before() {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            // Creating the account also signs it in. signOut then leaves the account known with no
            // current user.
            Firebase.auth.createUserWithEmailAndPassword(EMAIL, PASSWORD)
            Firebase.auth.signOut()
            TestSupport.idle()
            TestSupport.guardOn()
        }
    }

    /**
     * The order matters: state is reset first, setup then adds the account and the guard, and the
     * compose rule launches the activity last.
     */
    @get:Rule val chain: RuleChain =
        RuleChain.outerRule(AppStateRule(signedIn = false, deviceOwner = true)).around(setup).around(compose)

    @Test fun createAccountThenSignOutAndSignIn() {
        compose.onLogin()
        // The setup screen locked the accessibility services to the screen guard.
        val app = TestSupport.app
        // Only this app's package remains permitted for accessibility services.
        assertEquals(listOf(app.packageName), app.getSystemService(DevicePolicyManager::class.java)!!
            .getPermittedAccessibilityServices(ComponentName(app, MdmDeviceAdmin::class.java)))
        // The form's single toggle is switched before each submit. TermsAcceptance.last being set
        // afterwards shows that acceptance was stored.
        compose.onNode(isToggleable()).performClick()
        compose.button("Need an account? Create one").performScrollTo().performClick()
        compose.type("Email", "new@example.com")
        compose.type("Password", "hunter22")
        compose.button("Create account").performScrollTo().performClick()
        compose.onDashboard()
        assertEquals("new@example.com", Firebase.auth.currentUser?.email)
        assertNotNull(TermsAcceptance.last(TestSupport.app))

        // Signing out from the dashboard returns to the guard setup screen, so onLogin goes
        // through Next again.
        compose.onNodeWithContentDescription("Sign out").performClick()
        compose.onLogin()
        assertNull(Firebase.auth.currentUser)

        compose.onNode(isToggleable()).performClick()
        compose.type("Email", EMAIL)
        compose.type("Password", PASSWORD)
        compose.button("Sign in").performScrollTo().performClick()
        compose.onDashboard()
        assertEquals(EMAIL, Firebase.auth.currentUser?.email)
    }

    /** The first sign-in's own writes (the backfill) coming back are no console change. */
    @Test fun signedInStartOnAnEmptyDocumentChangesNothing() {
        val app = TestSupport.app
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, MdmDeviceAdmin::class.java)
        // WhatsApp paused by an earlier version: a console change would hand it to AppBlocker.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        dpm.setPackagesSuspended(admin, arrayOf("com.whatsapp"), true)
        compose.onLogin()
        compose.onNode(isToggleable()).performClick()
        compose.type("Email", EMAIL)
        compose.type("Password", PASSWORD)
        compose.button("Sign in").performScrollTo().performClick()
        compose.onDashboard()
        // Both idles let pending document callbacks and recomposition finish, so the absence check
        // below does not run too early.
        TestSupport.idle()
        compose.waitForIdle()
        compose.onNodeWithText("Policies updated from console").assertDoesNotExist()
        assertTrue(dpm.isPackageSuspended(admin, "com.whatsapp"))
    }

    @Test fun resetPasswordShowsMessageAndStartsCooldown() {
        compose.onLogin()
        compose.button("Forgot password?").performScrollTo().performClick()
        compose.type("Email address", EMAIL)
        compose.button("Send reset email").performClick()
        compose.await("Reset sent to $EMAIL. Check your inbox.")
        // After a send, the button shows a countdown starting with "Wait " and stays disabled.
        compose.onNode(hasClickAction() and hasText("Wait ", substring = true)).assertIsNotEnabled()
        compose.onNodeWithText("Use your code").assertExists()
    }

    @Test fun continueWithGoogleSignsInWithTheAccountsToken() {
        // The sign-in provider is given one account. The Firebase user that results carries that
        // account's email.
        GoogleSignInProvider.setAccount("kid@gmail.com")
        compose.onLogin()
        compose.onNode(isToggleable()).performClick()
        compose.button("Continue with Google").performScrollTo().performClick()
        compose.onDashboard()
        assertEquals("kid@gmail.com", Firebase.auth.currentUser?.email)
    }

    @Test fun failuresEndInTheErrorBadge() {
        compose.onLogin()
        compose.onNode(isToggleable()).performClick()
        // Empty email, submitted from the keyboard: the stand-in rejects it.
        compose.type("Password", PASSWORD)
        // Submits from the keyboard while the email is still empty.
        compose.field("Password").performImeAction()
        compose.assertBadge("Given String is empty or null")

        // A wrong password, then an unknown account, then creating an account that already exists:
        // each one ends in the badge showing the auth error's own text.
        compose.type("Email", EMAIL)
        compose.type("Password", "wrong-one")
        compose.button("Sign in").performScrollTo().performClick()
        compose.assertBadge("The password is invalid")

        compose.type("Email", "nobody@example.com")
        compose.button("Sign in").performScrollTo().performClick()
        compose.assertBadge("There is no user record")

        compose.button("Need an account? Create one").performScrollTo().performClick()
        compose.type("Email", EMAIL)
        compose.button("Create account").performScrollTo().performClick()
        compose.assertBadge("already in use by another account")

        // No Google account on the device: NoCredentialException from both requests.
        compose.button("Continue with Google").performScrollTo().performClick()
        compose.assertBadge("No Google account on this device.")
        // None of these failures left a user signed in.
        assertNull(Firebase.auth.currentUser)
    }
}

/** The start's gate when signed in, and Disconnect bringing the setup and login screens back. */
@RunWith(AndroidJUnit4::class)
class LoginGateTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppStateRule(signedIn = true)).around(compose)

    @Test fun signedInStartsOnDashboardAndDisconnectSignsOut() {
        // The guard is turned on inside the test, after the activity has started. The signed-in
        // start still lands on the dashboard rather than on the setup screen.
        TestSupport.guardOn()
        compose.onDashboard()
        compose.onNodeWithText("Sign in").assertDoesNotExist()
        // Disconnect asks for confirmation, and the upper-case DISCONNECT button confirms it.
        // Afterwards the setup screen and sign-in form return and no user is signed in.
        compose.button("Disconnect").performScrollTo().performClick()
        compose.button("DISCONNECT").performClick()
        compose.onLogin()
        assertNull(Firebase.auth.currentUser)
    }
}
