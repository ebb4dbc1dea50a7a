/*
 * Lays out three equal-width Dato cards in one row: surveys done today against a fixed goal of 25,
 * surveys waiting to be sent, and surveys sent today.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.syneria.survey.util.T

/** Las tres métricas rápidas. */
@Composable
internal fun EstadisticasFila(hechasHoy: Int, estado: Estado, enviadasHoy: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Dato(
            T.get("hoy"), hechasHoy.toString(), T.get("meta") + ": 25",
            Modifier.weight(1f), Color.Unspecified,
            hechasHoy / 25f,
        )
        Dato(T.get("por_enviar"), estado.porEnviar.toString(), "",
            Modifier.weight(1f), if (estado.porEnviar > 0) Colores.Aviso else Colores.TextoSuave)
        Dato(T.get("enviadas"), enviadasHoy.toString(), T.get("hoy"), Modifier.weight(1f), Colores.Exito)
    }
}
