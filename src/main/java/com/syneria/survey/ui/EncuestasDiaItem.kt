/*
 * Draws a day header row inside a lazy list. The day label and survey count sit on the left, and a
 * rounded warning-coloured badge with the pending count appears on the right only when at least
 * one survey is pending.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syneria.survey.data.EncuestaLocal

@Composable
fun LazyItemScope.EncuestasDiaItem(encuestas: List<EncuestaLocal>, dia: String) {
    // Any status other than exactly "enviada" counts as pending, so three surveys with one marked
    // "enviada" gives 2.
    val pendientes = encuestas.count { it.estadoEnvio != "enviada" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the label all leftover width, which pushes the badge to the row's right
        // end.
        Text(
            text = "$dia · ${encuestas.size}",
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        if (pendientes > 0) {
            Surface(shape = RoundedCornerShape(50), color = Colores.AvisoFondo) {
                PendientesEtiqueta(pendientes)
            }
        }
    }
}
