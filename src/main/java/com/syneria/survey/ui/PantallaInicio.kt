/*
 * Home screen frame: a top bar with the user's name and a logout action, a body drawn by
 * ContenidoInicio, a snackbar host and two dialogs. On first composition it reloads Estado and
 * asks for location permissions if they are missing. GPS and connection flags are re-read on every
 * resume, and GPS is also re-checked whenever the location listener fires. Logging out with unsent
 * surveys goes through a dialog that offers to sync first, leave anyway or cancel.
 */
package com.syneria.survey.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.EstadoEnvio
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion
import com.syneria.survey.util.Utiles

/** Pantalla de inicio: barra con el usuario y "salir", el contenido y sus diálogos. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaInicio(estado: Estado, onEncuesta: () -> Unit, onHistorial: () -> Unit, onSalir: () -> Unit) {
    val ctx = LocalContext.current
    val snack = remember { SnackbarHostState() }
    val alcance = rememberCoroutineScope()
    val gpsOn = remember { mutableStateOf(estado.gpsEncendido()) }
    val conexion = remember { mutableStateOf(Utiles.hayConexion(ctx)) }
    val pedirGps = remember { mutableStateOf(false) }
    val detalle = remember { mutableStateOf<EncuestaLocal?>(null) }
    var salir by remember { mutableStateOf(false) }
    var permiso by remember { mutableStateOf(Ubicacion.tienePermiso(ctx)) }
    // After the permission prompt the flag is re-read from the system through tienePermiso rather
    // than taken from the result map.
    val pedirPermiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permiso = Ubicacion.tienePermiso(ctx)
    }

    LaunchedEffect(Unit) {
        // Runs once on entering composition. Fine and coarse location are requested together.
        estado.recargar()
        if (!permiso) pedirPermiso.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }
    // Al volver a la app (p. ej. de los ajustes) se leen de nuevo el GPS y la conexión.
    LifecycleResumeEffect(Unit) {
        // Each resume refreshes both flags; pausing does nothing.
        gpsOn.value = estado.gpsEncendido()
        conexion.value = Utiles.hayConexion(ctx)
        onPauseOrDispose { }
    }
    // gpsOn sigue al GPS mientras se muestra la pantalla.
    DisposableEffect(permiso) {
        // Keyed on permiso, so granting permission restarts the listener. Each callback re-reads
        // the GPS state instead of using the fix.
        val parar = Ubicacion.escuchar(ctx) { gpsOn.value = estado.gpsEncendido() }
        PararAlDesechar(parar)
    }

    // Logout asks first only when porEnviar is above zero; with nothing pending it leaves at once.
    // The body receives today's total and the number already sent.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(estado.usuario?.nombre.orEmpty(), fontWeight = FontWeight.Bold) },
                actions = {
                    TextButton(onClick = { if (estado.porEnviar > 0) salir = true else onSalir() }) {
                        Text(T.get("salir"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Colores.Fondo,
    ) { relleno ->
        ContenidoInicio(
            relleno, estado, estado.encuestasHoy.size, estado.encuestasHoy.count { it.estadoEnvio == EstadoEnvio.ENVIADA },
            onEncuesta, alcance, onHistorial, gpsOn, conexion, pedirGps, snack, detalle,
        )
    }

    // The body opens this dialog through pedirGps. Activate opens the location settings, and on
    // return the resume effect refreshes gpsOn.
    if (pedirGps.value) {
        AlertDialog(
            onDismissRequest = { pedirGps.value = false },
            confirmButton = {
                TextButton(onClick = { pedirGps.value = false; Utiles.abrirAjustesUbicacion(ctx) }) {
                    Text(T.get("activar_gps"))
                }
            },
            dismissButton = { TextButton(onClick = { pedirGps.value = false }) { Text(T.get("cancelar")) } },
            title = { Text(T.get("gps_requerido")) },
            text = { Text(T.get("gps_requerido_texto")) },
        )
    }
    // Sync runs sincronizar and stays logged in. "Leave anyway" calls onSalir without sending the
    // pending surveys.
    if (salir) {
        AlertDialog(
            onDismissRequest = { salir = false },
            confirmButton = {
                TextButton(onClick = { salir = false; sincronizar(estado, alcance, pedirGps, snack, conexion) }) {
                    Text(T.get("sincronizar"))
                }
            },
            dismissButton = {
                TextButton(onClick = { salir = false; onSalir() }) { Text(T.get("salir_igual")) }
                TextButton(onClick = { salir = false }) { Text(T.get("cancelar")) }
            },
            text = { Text(T.f("salir_pendientes", estado.porEnviar)) },
        )
    }
    // Opens when a row of today's surveys sets detalle.
    DetalleEncuesta(detalle)
}
