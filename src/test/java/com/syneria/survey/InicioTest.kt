/*
 * Checks the home screen's counters, questionnaire line, survey detail, GPS banner and exit
 * warning. It seeds a pending survey at 01:00 today, a sent one at 02:00 today and a pending one
 * at 23:00 yesterday, so today shows 2, waiting to send shows 2 and sent shows 1.
 */
package com.syneria.survey

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun cerrar() = cerrarApps()

    @Test fun muestraElDiaSuDetalleYAvisaAntesDeSalir() {
        sesionGuardada()
        val hoy = Utiles.inicioDelDia()
        val pendiente = guardarEncuesta(hoy + 3_600_000)
        val enviada = guardarEncuesta(hoy + 7_200_000)
        base().marcarEnviada(enviada.uuid, Utiles.isoAhora())
        // La de ayer cuenta por enviar, pero no entre las de hoy.
        guardarEncuesta(hoy - 3_600_000)
        // GPS is turned off after the surveys are saved but before the app opens, so the home
        // screen starts without GPS.
        gps(false)
        abrirApp()
        rule.esperarTexto("Anna Schmidt")

        // Hoy 2, por enviar 2, enviadas 1.
        rule.onAllNodesWithText("2").assertCountEquals(2)
        // The only "1" on screen is the sent counter.
        rule.onAllNodesWithText("1").assertCountEquals(1)
        // The line for questionnaire version 3 with 4 questions comes from the session that was
        // saved at login.
        rule.onNodeWithText("v3 · 4 " + T.get("preguntas")).assertExists()
        // The last-sync field reads "never" because no sync has happened in this test.
        rule.onNodeWithText(T.get("nunca")).assertExists()
        rule.onNodeWithText(Utiles.idTablet(ctx())).assertExists()
        // The row for the sent survey holds both its start time and its sent status.
        rule.onNodeWithText(Utiles.hora(enviada.inicio)).assert(hasText(T.get("estado_enviada")))
        rule.onNodeWithText(Utiles.hora(pendiente.inicio)).performClick()
        rule.onNodeWithText(pendiente.uuid).assertExists()
        // The detail also shows that the pending survey has no GPS data.
        rule.onNodeWithText(T.get("sin_gps")).assertExists()
        rule.onNodeWithText(T.get("cerrar")).performClick()

        // Con el GPS apagado: el aviso, y una encuesta nueva pide encenderlo.
        rule.onNodeWithText(T.get("gps_banner")).assertExists()
        rule.onNodeWithText(T.get("nueva")).performClick()
        // With GPS off, starting a new survey opens the GPS-required dialog instead of the consent
        // screen.
        rule.onNodeWithText(T.get("gps_requerido_texto")).assertExists()
        rule.onNodeWithText(T.get("cancelar")).performClick()

        rule.onNodeWithText(T.get("salir")).performClick()
        // Before logging out, the exit prompt counts the 2 surveys still waiting to be sent.
        rule.onNodeWithText(T.f("salir_pendientes", 2)).assertExists()
        rule.onNodeWithText(T.get("salir_igual")).performClick()
        // Confirming the exit returns to the login screen.
        rule.esperarTexto(T.get("entrar"))
    }
}
