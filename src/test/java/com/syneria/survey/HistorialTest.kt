/*
 * Checks that the history screen groups surveys by day, newest first, filters by a day chip and by
 * pending state, opens a survey's detail and returns home. It seeds three surveys: one today, and
 * two yesterday, one of which is marked as sent.
 */
package com.syneria.survey

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistorialTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun cerrar() = cerrarApps()

    @Test fun agrupaPorDiaFiltraYAbreElDetalle() {
        sesionGuardada()
        gps(true)
        val hoy = Utiles.inicioDelDia()
        // Twenty hours before the start of today is 04:00 yesterday, and ayer + 1 h is 05:00, so
        // both of these surveys fall on the previous day.
        val ayer = hoy - 20 * 3_600_000L
        guardarEncuesta(hoy + 3_600_000)
        val pendienteAyer = guardarEncuesta(ayer)
        val enviadaAyer = guardarEncuesta(ayer + 3_600_000)
        base().marcarEnviada(enviadaAyer.uuid, Utiles.isoAhora())
        // Builds the day label the screen is expected to show: short German weekday and day/month,
        // with the first letter in upper case.
        val diaAyer = SimpleDateFormat("EEE dd/MM", Locale("de")).format(Date(ayer))
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
        abrirApp()
        rule.esperarTexto("Anna Schmidt")
        rule.onNodeWithText(T.get("mis_encuestas")).performClick()

        // Chip y cabecera de cada día; los días, del más nuevo al más viejo.
        rule.esperarTexto("${T.get("todas")} · 3")
        val hoyChip = "${T.get("hoy")} · 1"
        // Each day's text appears twice, once on its filter chip and once on its list header.
        rule.onAllNodesWithText(hoyChip).assertCountEquals(2)
        rule.onAllNodesWithText("$diaAyer · 2").assertCountEquals(2)

        // Ayer y solo las pendientes: una en la lista, el resumen 1 / 0 / 1.
        rule.onAllNodesWithText("$diaAyer · 2")[0].performClick()
        // After the chip for yesterday is chosen, today's header goes away and only today's chip
        // is left.
        rule.onAllNodesWithText(hoyChip).assertCountEquals(1)
        // The first match is taken because the pending-filter text can appear on more than one
        // node.
        rule.onAllNodesWithText(T.get("filtro_pendientes"))[0].performClick()
        rule.onNodeWithText("$diaAyer · 1").assertExists()
        // With only pending surveys shown, the summary's sent count is 0.
        rule.onNodeWithText("0").assertExists()
        // The survey that was sent yesterday is no longer listed.
        rule.onNodeWithText(Utiles.hora(enviadaAyer.inicio)).assertDoesNotExist()

        // Tapping the pending survey's time opens its detail, which shows its uuid.
        rule.onNodeWithText(Utiles.hora(pendienteAyer.inicio)).performClick()
        rule.onNodeWithText(pendienteAyer.uuid).assertExists()
        rule.onNodeWithText(T.get("cerrar")).performClick()
        // The back control is found by its content description, not by visible text.
        rule.onNodeWithContentDescription(T.get("volver")).performClick()
        rule.esperarTexto(T.get("nueva"))
    }
}
