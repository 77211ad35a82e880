/*
 * Launches MainActivity under Robolectric with native graphics, then records what the first screen
 * shows. It prints the text of the semantics tree to stdout and writes a PNG of the decor view
 * under target/. Finally it checks that the setup screen is up and that the sign-in form is not.
 */
package com.core.mdm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Starts the app as a user does and shows what it shows: the README's start command. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A fresh start, the screen guard off: the setup screen, with no Next and no sign-in form. */
    @Test fun startShowsTheGuardSetup() {
        rule.waitForIdle()
        val lines = mutableListOf<String>()
        // Depth-first over the unmerged tree, so the printout follows the tree order. Text entries
        // become plain lines, and editable text is shown in brackets.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("---- screen ----\n" + lines.joinToString("\n") + "\n----------------")
        File("target").mkdirs()
        val root = rule.activity.window.decorView
        // The decor view must already be laid out, which the waitForIdle above provides. A zero
        // width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithText("Set up CORE MDM").assertExists()
        rule.onNodeWithText("Enable screen guard").assertExists()
        // Next and Password both absent shows the guard is off and the screen has not gone on to
        // the sign-in form.
        rule.onNodeWithText("Next").assertDoesNotExist()
        rule.onNodeWithText("Password").assertDoesNotExist()
    }
}
