/*
 * Renders the outlined sync button. Its click hands the coroutine scope, GPS request flag,
 * snackbar host and connection flag to sincronizar, which does the actual work. The single
 * estado.sincronizando flag controls both whether the button is enabled and what it shows: a
 * spinner with a syncing label during a sync, or a refresh icon with the sync label otherwise.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syneria.survey.util.T

import kotlinx.coroutines.CoroutineScope

/** Botón de sincronización; muestra el progreso mientras sincroniza. */
@Composable
internal fun BotonSincronizar(
    estado: Estado, alcance: CoroutineScope,
    pedirGps: MutableState<Boolean>, snack: SnackbarHostState, conexion: MutableState<Boolean>,
) {
    OutlinedButton(
        onClick = remember(estado, alcance) { { sincronizar(estado, alcance, pedirGps, snack, conexion) } },
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = !estado.sincronizando,
        shape = RoundedCornerShape(16.dp),
    ) {
        // The same flag that disables the button picks this content, so the spinner shows exactly
        // while clicks are blocked.
        if (estado.sincronizando) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(T.get("sincronizando"))
        } else {
            Icon(Icons.Default.Refresh, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(T.get("sincronizar"))
        }
    }
}
