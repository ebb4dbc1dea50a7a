/*
 * Tests the sync button. Surveys are sent and marked, a rejected one is stored with the server's
 * message and retried on its own, and a revoked token returns to login. With GPS off or no
 * network, nothing is sent.
 */
package com.syneria.survey

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syneria.survey.data.Api
import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SincronizarTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun cerrar() = cerrarApps()

    /**
     * Presses the sync button; it has nothing to do with the ui sincronizar function.
     */
    private fun sincronizar() = rule.onNodeWithText(T.get("sincronizar")).performClick()

    @Test fun enviaMarcaYReintentaSoloLaFallida() {
        sesionGuardada()
        gps(true)
        val hoy = Utiles.inicioDelDia()
        val c = prefs().cuestionario()!!
        // A plain survey that the server accepts, started at 01:00 today.
        val buena = guardarEncuesta(hoy + 3_600_000)
        // Responde a una pregunta que el cuestionario del servidor no tiene: la rechaza.
        val mala = guardarEncuesta(
            hoy + 7_200_000, mapOf("p1" to listOf("si"), "p9" to listOf("x")),
            c.copy(preguntas = c.preguntas + c.preguntas[0].copy(codigo = "p9")),
        )
        // The two surveys, at 01:00 and 02:00, exist before the app opens, so the first sync sends
        // both.
        abrirApp()
        rule.esperarTexto("Anna Schmidt")
        sincronizar()
        // The summary reads 1 sent and 1 with error.
        rule.esperarTexto(T.f("resultado_sync", 1, 1))

        val porUuid = base().todas(1).associateBy { it.uuid }
        assertEquals("enviada", porUuid[buena.uuid]!!.estadoEnvio)
        // Being accepted also records when it was synced.
        assertNotNull(porUuid[buena.uuid]!!.sincronizadaEn)
        assertEquals("error", porUuid[mala.uuid]!!.estadoEnvio)
        // The server's rejection text is kept on the survey.
        assertEquals("Pregunta desconocida: p9", porUuid[mala.uuid]!!.mensaje)
        // The home screen shows the time of the sync that was just stored.
        rule.esperarTexto(Utiles.fechaHora(prefs().ultimaSincronizacion))

        sincronizar()
        // The second sync resends only the failed survey, so the result is 0 sent and 1 with
        // error.
        rule.esperarTexto(T.f("resultado_sync", 0, 1))

        // Con el token revocado en el servidor se vuelve al login.
        Api(Servidor.url, prefs().token).cerrarSesion()
        sincronizar()
        rule.esperarTexto(T.get("entrar"))
        // The expired session is cleared from preferences.
        assertNull(prefs().token)
    }

    @Test fun sinGpsOSinRedNoEnviaNada() {
        sesionGuardada()
        gps(false)
        guardarEncuesta(Utiles.inicioDelDia() + 3_600_000)
        abrirApp()
        rule.esperarTexto("Anna Schmidt")
        sincronizar()
        // With GPS off, sync only asks for GPS to be turned on.
        rule.onNodeWithText(T.get("gps_requerido")).assertExists()
        rule.onNodeWithText(T.get("cancelar")).performClick()

        gps(true)
        sinConexion()
        sincronizar()
        // With no network, sync only shows the network error and the offline marker.
        rule.esperarTexto(T.get("error_red"))
        rule.onNodeWithText(T.get("sin_conexion")).assertExists()
        // The survey is still waiting to be sent after both blocked attempts.
        assertEquals(1, base().contarPorEnviar(1))
    }
}
