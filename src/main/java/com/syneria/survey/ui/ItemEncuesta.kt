/*
 * Renders the survey at a given list index as a row that opens its detail when clicked.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.syneria.survey.data.EncuestaLocal

@Composable
fun LazyItemScope.ItemEncuesta(
    index: Int,
    list: List<EncuestaLocal>,
    detalle: MutableState<EncuestaLocal?>
) {
    val e = list[index]
    // Remembered per survey, so recompositions reuse the handler until the item at this index
    // changes.
    val onClick = remember(e) { AbrirDetalleEncuesta(e, detalle) }
    FilaEncuesta(e, onClick)
}
