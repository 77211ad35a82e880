/*
 * Tests the PIN lock through the dashboard: setting a PIN from its card, the lock when the app
 * returns to the foreground, removal, and counted wrong attempts with their growing lockouts. The
 * UI flows use the on-screen keypad by tapping digit text. The lockout test also calls PinManager
 * and AppLockState directly and shortens lockouts by rewriting the stored deadline instead of
 * waiting.
 */
package com.core.mdm.dashboard

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.MainActivity
import com.core.mdm.TestSupport
import com.core.mdm.security.AppLockState
import com.core.mdm.security.PinManager
import com.core.mdm.security.VerifyResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PinTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = signedInChain(compose, deviceOwner = false)

    private val pins get() = PinManager.getInstance(TestSupport.app)

    /** Lets [seconds] of wall-clock time pass for the stored lockout (app code reads the real clock). */
    private fun elapse(seconds: Long) {
        val prefs = TestSupport.app.getSharedPreferences("mdm_pin", Context.MODE_PRIVATE)
        // Moves the stored deadline back rather than the clock forward: a deadline 30 s ahead
        // becomes now after elapse(30). commit writes at once, so the next attempt reads it.
        prefs.edit().putLong("locked_until", prefs.getLong("locked_until", 0) - seconds * 1000).commit()
    }

    private fun enter(pin: String, submit: String) {
        // Each digit is a key labelled with it, so a PIN is entered with one tap per character
        // before the submit button.
        pin.forEach { compose.tap(it.toString()) }
        compose.tap(submit)
    }

    /** Set a PIN from the PIN card, the lock on return takes only it, Remove PIN asks and removes. */
    @Test fun setUnlockAndRemovePin() {
        compose.waitFor("Set PIN")
        compose.tap("Set PIN")
        compose.waitFor("Choose a new PIN")
        enter("2468", "Next")
        compose.waitFor("Enter the new PIN again")
        enter("2468", "Set PIN")
        compose.waitFor("PIN set")
        assertTrue(pins.isPinSet())
        val stored = TestSupport.app.getSharedPreferences("mdm_pin", Context.MODE_PRIVATE).all.values
        // No stored value's text contains the PIN's digits in order.
        assertFalse(stored.any { it.toString().contains("2468") })

        // Leaving the app and coming back asks for the PIN.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitFor("Enter your PIN")
        enter("1357", "Unlock")
        compose.waitFor("Wrong PIN. 4 more before a lockout.")
        enter("2468", "Unlock")
        compose.waitFor("Enter your current PIN")
        assertFalse(AppLockState.snapshot.value.isLocked)

        compose.tap("Remove PIN")
        compose.onNodeWithText("Remove PIN Lock").performClick()
        compose.waitFor("Enter your PIN to remove it")
        enter("2468", "Enter PIN to Confirm")
        compose.waitFor("PIN removed")
        assertFalse(pins.isPinSet())
    }

    /** Wrong PINs are counted; from the 5th each locks out for 30 s, doubling, even for the right PIN. */
    @Test fun wrongPinsLockOutForDoublingTimes() {
        compose.waitFor("Set PIN")
        // Sets the PIN and locks directly, skipping the setup screens.
        pins.setPin("2468")
        AppLockState.lock()
        compose.waitFor("Enter your PIN")
        repeat(4) { enter("1111", "Unlock") }
        compose.waitFor("Wrong PIN. 1 more before a lockout.")
        enter("1111", "Unlock")
        compose.waitFor("Wrong PIN. Too many attempts, try again in 30s.")
        enter("2468", "Unlock")
        compose.waitFor("Too many attempts, try again in", prefix = true)
        assertTrue(AppLockState.snapshot.value.isLocked)
        // Once 30 s have passed, the next wrong PIN, the sixth, locks for 60 s.
        elapse(30)
        enter("1111", "Unlock")
        compose.waitFor("Wrong PIN. Too many attempts, try again in 60s.")
        elapse(60)
        enter("2468", "Unlock")
        compose.waitFor("Change / Remove")   // unlocked: the dashboard is back
        assertFalse(AppLockState.snapshot.value.isLocked)

        // The right PIN cleared the count; the lockout then doubles up to 15 minutes.
        val lockouts = (1..10).map {
            // Each round first ends any lockout still running (at most 900 s), so verify judges
            // the PIN and returns Wrong.
            elapse(15 * 60)
            (pins.verify("1111") as VerifyResult.Wrong).lockoutMs / 1000
        }
        // Four free misses, then 30 s doubling with each miss; the tenth would be 30 × 2^5 = 960
        // and is held at 900.
        assertEquals(listOf(0L, 0, 0, 0, 30, 60, 120, 240, 480, 900), lockouts)
    }
}
