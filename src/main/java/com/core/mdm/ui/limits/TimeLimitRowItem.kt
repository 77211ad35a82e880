/*
 * Renders one lazy-list row of per-app time limits, joining the limit at an index with that app's
 * usage and label.
 */
package com.core.mdm.ui.limits

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.core.mdm.policy.AppTimeLimits

/** A single app-limit row. */
class TimeLimitRowItem(
    private val items: List<Pair<String, Int>>,
    private val usages: Map<String, AppTimeLimits.Usage>,
    private val apps: State<List<AppEntry>?>,
    private val editing: MutableState<Pair<String, String>?>,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val (pkg, minutes) = items[index]
        // Without a usage entry, used minutes is null and the over-limit flag is false.
        val usage = usages[pkg]
        // The edit action is kept across recompositions until the package or the apps state
        // changes, while the remove action is rebuilt on each recomposition.
        LimitRow(
            labelOf(apps, pkg), pkg, minutes, usage?.usedMinutes, usage?.isOver() == true,
            onEdit = remember(pkg, apps) { EditLimitAction(pkg, apps, editing) },
            onRemove = ClearTimeLimitAction(context, pkg)::invoke,
        )
    }
}
