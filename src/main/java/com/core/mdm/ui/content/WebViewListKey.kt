/*
 * Turns a per-item key function into a lookup by index; keys are non-null.
 */
package com.core.mdm.ui.content

internal class WebViewListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
