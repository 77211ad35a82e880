package com.core.mdm.ui.apps

import com.core.mdm.policy.AppStatus

/** Key of the item at an index, taken from the given key function. */
internal class ItemKeyAt(
    var key: (AppStatus) -> String,
    var items: List<AppStatus>
) : Function1<Int, String> {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override operator fun invoke(
        index: Int
    ): String = this.key(this.items[index])
}
