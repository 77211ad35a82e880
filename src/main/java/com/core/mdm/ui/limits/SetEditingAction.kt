/*
 * Invoking it replaces the current editing selection with this app's package and label pair.
 */
package com.core.mdm.ui.limits

import androidx.compose.runtime.MutableState

/** Selects this app row for editing. */
internal class SetEditingAction(
    private val pkg: String,
    private val label: String,
    private val editing: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = pkg to label
    }
}
