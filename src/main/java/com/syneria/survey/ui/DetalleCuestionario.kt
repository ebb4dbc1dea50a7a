/*
 * Emits three label-value rows through Fila: the questionnaire version and question count, the
 * last sync time, and the tablet identifier.
 */
package com.syneria.survey.ui

import androidx.compose.runtime.Composable

import com.syneria.survey.data.Cuestionario
import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles

/** Cuestionario, última sincronización e identificador de la tablet. */
@Composable
internal fun DetalleCuestionario(cuestionario: Cuestionario?, estado: Estado) {
    Fila(
        T.get("cuestionario"),
        cuestionario?.let { "v" + it.version + " · " + it.preguntas.size + " " + T.get("preguntas") } ?: "—",
    )
    Fila(T.get("ultima_sync"),
        if (estado.ultimaSync > 0) Utiles.fechaHora(estado.ultimaSync) else T.get("nunca"))
    Fila(T.get("tablet"), estado.idTablet())
}
