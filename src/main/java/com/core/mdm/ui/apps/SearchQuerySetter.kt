/*
 * Forwards each new search query string unchanged to the view model's setSearchQuery.
 */
package com.core.mdm.ui.apps

internal class SearchQuerySetter(
    var viewModel: AppsViewModel
) : Function1<String, Unit> {
    override operator fun invoke(
        query: String
    ) {
        viewModel.setSearchQuery(query)
    }
}
