/*
 * Builds the home screen as one scrolling lazy list laid out inside the scaffold padding. It reads
 * the shared Estado and the GPS and connection flags, so conditional warnings appear only while
 * syncing, with GPS off or offline. The action buttons get the same scope, snackbar and
 * MutableState flags as shared state. Tapping a survey row stores that survey in detalle.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.util.T

import kotlinx.coroutines.CoroutineScope

/** Contenido de la pantalla de inicio: avisos y secciones fijas arriba y,
 *  debajo, la lista de las encuestas de hoy, cada una tocable para ver
 *  su detalle.
 */
@Composable
internal fun ContenidoInicio(
    relleno: PaddingValues,
    estado: Estado,
    hechasHoy: Int,
    enviadasHoy: Int,
    alNuevaEncuesta: () -> Unit,
    alcance: CoroutineScope,
    alHistorial: () -> Unit,
    gpsOn: MutableState<Boolean>,
    conexion: MutableState<Boolean>,
    pedirGps: MutableState<Boolean>,
    snack: SnackbarHostState,
    detalle: MutableState<EncuestaLocal?>
) {
    // The scaffold padding is applied outside the list, then 16dp of content padding inside it,
    // with 12dp between items.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(relleno),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each warning is added only when its condition holds, so a hidden warning takes no slot
        // or spacing.
        if (estado.sincronizando) item { AvisoSincronizando() }

        if (!gpsOn.value) item { AvisoGps(estado) }

        if (!conexion.value) item { AvisoSinConexion() }

        item { EstadisticasFila(hechasHoy, estado, enviadasHoy) }
        item { BotonNuevaEncuesta(estado, alNuevaEncuesta, pedirGps) }
        item { BotonSincronizar(estado, alcance, pedirGps, snack, conexion) }
        item { BotonHistorial(alHistorial) }

        item {
            val cuestionario = estado.cuestionario
            Tarjeta { DetalleCuestionario(cuestionario, estado) }
            // Without a questionnaire the card is still drawn, and a red warning follows 10dp
            // below it in the same item.
            if (cuestionario == null) {
                Spacer(Modifier.height(10.dp))
                Aviso(
                    T.get("sin_cuestionario"),
                    Colores.ErrorFondo,
                    Colores.Error,
                    Icons.Default.Warning
                )
            }
        }

        item { TituloEncuestasHoy() }
        // The placeholder shows only when the list is empty, in which case the items call below
        // adds no rows.
        if (estado.encuestasHoy.isEmpty()) item { SinEncuestasHoy() }

        // Keys by uuid keep each row tied to its survey as the list changes; Compose throws if two
        // surveys share a uuid.
        items(estado.encuestasHoy, key = { it.uuid }) { e ->
            FilaEncuesta(e) { detalle.value = e }
        }
    }
}
