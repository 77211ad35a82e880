/*
 * Applies the given content-type function to the item at a list index.
 */
package com.core.mdm.ui.apps

import com.core.mdm.policy.AppStatus

internal class ItemContentTypeAt(
    var contentType: (AppStatus) -> Nothing?,
    var items: List<AppStatus>
) : Function1<Int, Nothing?> {
    override operator fun invoke(
        index: Int
    ): Nothing? = this.contentType(this.items[index])
}
