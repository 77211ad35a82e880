/*
 * Binds a section's id to an (id, enabled) handler, giving a callback that takes only the toggle
 * state.
 */
package com.core.mdm.ui.content

import com.core.mdm.content.ContentRules

internal fun ((String, Boolean) -> Unit).SectionToggleCallback(
    section: ContentRules.Section
): (Boolean) -> Unit {
    return { enabled -> invoke(section.id, enabled) }
}
