/*
 * Implements () -> Unit, so a row can pass it straight as a click callback. Each call overwrites
 * the shared editing state with a fresh pair of package and label.
 */
package com.core.mdm.ui.limits

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Opens the limit editor for [pkg], paired with its display label. */
internal class EditLimitAction(
    private val pkg: String,
    private val apps: State<List<AppEntry>?>,
    private val editing: MutableState<Pair<String, String>?>,
) : () -> Unit {
    // The label is looked up when tapped, so a row built before the inventory loaded still shows
    // the app's name in the editor.
    override fun invoke() {
        editing.value = pkg to labelOf(apps, pkg)
    }
}
