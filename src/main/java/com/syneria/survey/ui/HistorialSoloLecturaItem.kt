/*
 * Shows a muted read-only note, followed by the last sync time taken from the shared state.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles

/** Nota de solo lectura + última sincronización. */
@Composable
fun LazyItemScope.HistorialSoloLecturaItem(estado: Estado) {
    // A ultimaSync of 0 or less counts as never synced and shows the translated "nunca" text
    // instead of a formatted date.
    val ultima = if (estado.ultimaSync > 0L) Utiles.fechaHora(estado.ultimaSync)
        else T.get("nunca")
    Text(
        "${T.get("solo_lectura")} · ${T.get("ultima_sync")}: $ultima",
        color = Colores.TextoSuave, fontSize = 13.sp
    )
}
