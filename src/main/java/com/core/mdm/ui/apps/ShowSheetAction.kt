/*
 * When invoked, stores its app in sheetApp, the same state that a click on a non-managed row sets.
 */
package com.core.mdm.ui.apps

import androidx.compose.runtime.MutableState
import com.core.mdm.policy.AppStatus

internal class ShowSheetAction(
    var app: AppStatus,
    var sheetApp: MutableState<AppStatus?>
) : Function0<Unit> {
    override operator fun invoke() {
        sheetApp.value = app
    }
}
