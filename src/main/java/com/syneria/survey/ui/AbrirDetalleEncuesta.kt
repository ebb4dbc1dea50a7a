/*
 * Click handler that, when invoked, puts its survey into the shared detail state so the detail
 * opens.
 */
package com.syneria.survey.ui

import androidx.compose.runtime.MutableState

import com.syneria.survey.data.EncuestaLocal

internal class AbrirDetalleEncuesta(
    private val e: EncuestaLocal,
    private val detalle: MutableState<EncuestaLocal?>
) : () -> Unit {
    override fun invoke() {
        detalle.value = e
    }
}
