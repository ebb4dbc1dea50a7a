/*
 * Shows the day's summary as three equal-width counters. The total comes from the list size, while
 * the sent and pending numbers are passed in as ready counts.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.util.T

/** Fila con los tres contadores del día: Total, Enviadas y Pendientes. */
@Composable
fun LazyItemScope.HistorialResumenItem(delDia: List<EncuestaLocal>, enviadas: Int, pendientes: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each counter gets weight 1f, so the row's width is split evenly in three.
        Resumen(T.get("total"), delDia.size, Colores.Primario, Modifier.weight(1f))
        Resumen(T.get("filtro_enviadas"), enviadas, Colores.Exito, Modifier.weight(1f))
        // Pending uses the warning colour only when above zero. At 0 it falls back to the muted
        // text colour.
        Resumen(
            T.get("filtro_pendientes"), pendientes,
            if (pendientes > 0) Colores.Aviso else Colores.TextoSuave, Modifier.weight(1f)
        )
    }
}
