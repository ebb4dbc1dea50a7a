/*
 * Renders the main full-width button for starting a new survey, sending each click through a GPS
 * check. When estado reports GPS off, the click only sets the caller's pedirGps flag so whoever
 * observes it can ask for GPS; otherwise it calls alNuevaEncuesta. The button is disabled until a
 * questionnaire is loaded.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syneria.survey.util.T

/**
 * El botón principal. Sin cuestionario queda deshabilitado; con el GPS
 * apagado pide encenderlo antes de abrir una encuesta nueva.
 */
@Composable
internal fun BotonNuevaEncuesta(
    estado: Estado, alNuevaEncuesta: () -> Unit, pedirGps: MutableState<Boolean>,
) {
    Button(
        onClick = remember(estado, alNuevaEncuesta) {
            {
                // With GPS off the survey is not opened at all; the user must click again after
                // GPS is on.
                if (!estado.gpsEncendido()) pedirGps.value = true
                else alNuevaEncuesta()
            }
        },
        modifier = Modifier.fillMaxWidth().height(58.dp),
        enabled = estado.cuestionario != null,
        shape = RoundedCornerShape(16.dp),
    ) {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(
            T.get("nueva"),
            fontWeight = FontWeight.ExtraBold, fontSize = 17.sp,
        )
    }
}
