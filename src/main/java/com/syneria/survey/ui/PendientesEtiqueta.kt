/*
 * Draws a small warning-coloured label showing how many items are pending.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syneria.survey.util.T

/** Etiqueta con el número de pendientes. */
@Composable
fun PendientesEtiqueta(pend: Int) {
    // Puts the number before the pending filter label in lower case, so a count of 3 reads as "3"
    // plus that label. The padding gives the text a badge-like inset.
    Text("$pend ${T.get("filtro_pendientes").lowercase()}", color = Colores.Aviso,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
}
