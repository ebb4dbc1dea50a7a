/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package com.syneria.survey.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
