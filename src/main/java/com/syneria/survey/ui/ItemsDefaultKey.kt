package com.syneria.survey.ui

/** Función por defecto de `items` que devuelve siempre null. */
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(i: Any?): Any? = null
}
