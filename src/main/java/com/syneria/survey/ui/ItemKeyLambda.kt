/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.syneria.survey.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
