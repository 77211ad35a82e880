package com.core.mdm.ui.limits

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.Pair
import kotlin.to

private class SelectAppAction(
    private val pkg: String,
    private val apps: State<List<Map<String, Any?>>>,
    private val editing: MutableState<Pair<String, String>?>,
) {
    // Opens the limit editor for this package, paired with its display label
    operator fun invoke() {
        // The pair holds the package first and its display label second.
        editing.value = pkg to labelOf(apps, pkg)
    }
}
