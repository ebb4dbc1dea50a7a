package com.syneria.survey.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.syneria.survey.data.ApiException
import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Envía las encuestas pendientes y con error, renueva el cuestionario y avisa del resultado.
 * Con el GPS apagado solo pide encenderlo; sin conexión solo lo avisa.
 */
internal fun sincronizar(
    estado: Estado, alcance: CoroutineScope,
    pedirGps: MutableState<Boolean>, snack: SnackbarHostState, conexion: MutableState<Boolean>,
) {
    if (!estado.gpsEncendido()) {
        pedirGps.value = true
        return
    }
    conexion.value = Utiles.hayConexion(estado.ctx)
    if (!conexion.value) {
        alcance.launch { snack.showSnackbar(T.get("error_red")) }
        return
    }
    estado.sincronizando = true
    alcance.launch {
        var expirada = false
        val texto = try {
            val (enviadas, conError) = withContext(Dispatchers.IO) { estado.sincronizarAhora() }
            T.f("resultado_sync", enviadas, conError)
        } catch (e: Exception) {
            expirada = e is ApiException && e.codigo == 401
            if (expirada) T.get("sesion_expirada") else estado.mensajeError(e)
        } finally {
            estado.sincronizando = false
        }
        estado.recargar()
        snack.showSnackbar(texto)
        // La sesión caducada vuelve al login (MainActivity lo muestra al quedar sin usuario).
        if (expirada) estado.cerrarSesion()
    }
}
