package com.syneria.survey.ui

import androidx.compose.runtime.DisposableEffectResult

/** Resultado de onDispose: al desecharse llama a parar. */
class PararAlDesechar(private val parar: () -> Unit) : DisposableEffectResult {
    /**
     * Runs parar when the effect leaves composition or its keys change.
     */
    override fun dispose() = parar()
}
