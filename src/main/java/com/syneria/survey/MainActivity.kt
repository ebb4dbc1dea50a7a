/*
 * Builds one Estado from the application context and shows a Compose screen chosen by a string
 * held in remembered state. Login leads to the home screen, which opens the survey, opens the
 * history or logs out. Survey and history both call estado.recargar() before returning home.
 */
package com.syneria.survey

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.syneria.survey.ui.Estado
import com.syneria.survey.ui.PantallaEncuesta
import com.syneria.survey.ui.PantallaHistorial
import com.syneria.survey.ui.PantallaInicio
import com.syneria.survey.ui.PantallaLogin
import com.syneria.survey.ui.TemaEncuestas

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val estado = Estado(applicationContext)
        setContent {
            TemaEncuestas {
                // The first screen depends on whether estado.usuario is already set when
                // composition starts.
                var pantalla by remember { mutableStateOf(if (estado.usuario == null) "login" else "inicio") }
                // Every new value makes key(contador) below drop the remembered state of
                // PantallaEncuesta, so going from 1 to 2 starts a blank survey.
                var contador by remember { mutableIntStateOf(0) }

                // Si se cierra sesión estando en otra pantalla, volver al login.
                LaunchedEffect(estado.usuario) {
                    if (estado.usuario == null && pantalla != "login") pantalla = "login"
                }

                // Only these four strings are handled, and any other value renders nothing.
                when (pantalla) {
                    "login" -> PantallaLogin(estado) {
                        pantalla = "inicio"
                    }
                    "inicio" -> PantallaInicio(
                        estado = estado,
                        onEncuesta = { contador++; pantalla = "encuesta" },
                        onHistorial = { pantalla = "historial" },
                        onSalir = { estado.cerrarSesion(); pantalla = "login" }
                    )
                    "encuesta" -> key(contador) {
                        PantallaEncuesta(
                            estado = estado,
                            onFin = { estado.recargar(); pantalla = "inicio" },
                            onOtra = { contador++ }
                        )
                    }
                    "historial" -> PantallaHistorial(
                        estado = estado,
                        onAtras = { estado.recargar(); pantalla = "inicio" }
                    )
                }
            }
        }
    }
}
