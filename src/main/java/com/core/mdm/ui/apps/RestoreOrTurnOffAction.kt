/*
 * Makes the same choice as a managed row's restore: with a rule, it only stores that rule in
 * ruleToTurnOff; without one, it asks the view model to restore the app.
 */
package com.core.mdm.ui.apps

import androidx.compose.runtime.MutableState
import com.core.mdm.policy.AppStatus

internal class RestoreOrTurnOffAction(
    var rule: BlockRule?,
    var viewModel: AppsViewModel,
    var app: AppStatus,
    var ruleToTurnOff: MutableState<BlockRule?>
) : Function0<Unit> {
    override operator fun invoke() {
        if (rule != null) ruleToTurnOff.value = rule else viewModel.restore(app)
    }
}
