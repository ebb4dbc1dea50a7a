/*
 * UI tests that take a survey from start to finish through MainActivity, using the local test
 * server from Servidor and the session, GPS and fix helpers. The first test checks that a required
 * question blocks advancing, that a skip goes past p2, that going back follows the path actually
 * taken, and that the finished survey is sent with its coordinate. The second test has no network
 * and no fix: the interviewer saves anyway, and the survey stays pending with a multi-choice
 * answer stored as an array of option codes.
 */
package com.syneria.survey

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syneria.survey.util.T
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncuestaTest {
    /**
     * The rule starts empty because each test launches the activity itself with abrirApp.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Closes every scenario opened in the test so that its composition does not linger into the
     * next one.
     */
    @After fun cerrar() = cerrarApps()

    /**
     * Waits for the home screen with the user's display name, opens a new survey, then waits for
     * the consent screen.
     */
    private fun empezar() {
        rule.esperarTexto("Anna Schmidt")
        rule.onNodeWithText(T.get("nueva")).performClick()
        rule.esperarTexto(T.get("consentimiento_texto"))
    }

    /**
     * The consent text has to be tapped before the start button is pressed.
     */
    private fun comenzar() {
        rule.onNodeWithText(T.get("consentimiento_texto")).performClick()
        rule.onNodeWithText(T.get("comenzar")).performClick()
    }

    private fun siguiente() = rule.onNodeWithText(T.get("siguiente")).performClick()

    /**
     * Reads the "codigo" of each entry in "respuestas", in stored order, so the list shows which
     * questions the saved path answered.
     */
    private fun codigos(payload: String): List<String> {
        val r = JSONObject(payload).getJSONArray("respuestas")
        return (0 until r.length()).map { r.getJSONObject(it).getString("codigo") }
    }

    @Test fun conSaltoYObligatoriaSeGuardaYSeEnvia() {
        sesionGuardada()
        gps(true)
        abrirApp()
        empezar()
        // The fix is simulated only once the consent screen is up, and the test waits for the
        // location-ready text before starting.
        simularFix()
        rule.esperarTexto(T.get("ubicacion_lista"))
        comenzar()

        // Pressing next with no option chosen must show the required-answer warning instead of
        // advancing.
        siguiente()
        rule.onNodeWithText(T.get("obligatoria")).assertExists()
        rule.onNodeWithText("Nein").performClick()
        siguiente()
        // "Nein" salta a p3; "anterior" vuelve por el camino seguido, a p1.
        rule.onNodeWithText("${T.get("pregunta")} 3 ${T.get("de")} 4").assertExists()
        // Going back from p3 must land on p1, the question shown next, not on the skipped p2.
        rule.onNodeWithText(T.get("anterior")).performClick()
        rule.onNodeWithText("Haben Sie heute Zeitung gelesen?").assertExists()
        siguiente()
        rule.onNodeWithText("4").performClick()
        siguiente()
        rule.onNodeWithText(T.get("finalizar")).performClick()
        rule.esperarTexto(T.get("guardada_enviada"))

        // single() fails unless exactly one survey was stored.
        val e = base().todas(1).single()
        assertEquals("enviada", e.estadoEnvio)
        // p2 is missing because the skip jumped past it.
        assertEquals(listOf("p1", "p3"), codigos(e.payload))
        // The stored latitude must match simularFix's default of 52.52, within 1e-6.
        assertEquals(52.52, e.latitud!!, 1e-6)
        rule.onNodeWithText(T.get("volver")).performClick()
        rule.esperarTexto(T.get("estado_enviada"))
    }

    @Test fun sinRedNiUbicacionQuedaPendiente() {
        sesionGuardada()
        gps(true)
        // The network is cut before the app opens.
        sinConexion()
        abrirApp()
        empezar()
        // The survey starts without waiting for any fix, so it has no location.
        comenzar()
        rule.onNodeWithText("Ja").performClick()
        siguiente()
        rule.onNodeWithText("Lokalzeitung").performClick()
        rule.onNodeWithText("Online-Nachrichten").performClick()
        siguiente()
        rule.onNodeWithText("2").performClick()
        siguiente()
        rule.onNodeWithText(T.get("escriba")).performTextInput("Nichts")
        rule.onNodeWithText(T.get("finalizar")).performClick()
        // Finishing without a location brings up a warning that offers to save the survey as it
        // is.
        rule.onNodeWithText(T.get("sin_ubicacion_ninguna")).assertExists()
        rule.onNodeWithText(T.get("guardar_asi")).performClick()
        rule.esperarTexto(T.get("guardada_local"))

        val e = base().todas(1).single()
        assertEquals("pendiente", e.estadoEnvio)
        assertNull(e.latitud)
        val p2 = JSONObject(e.payload).getJSONArray("respuestas").getJSONObject(1)
        // The p2 answer, at index 1, holds the codes of both tapped options, in the order they
        // were tapped.
        assertEquals("[\"lokal\",\"online\"]", p2.getJSONArray("valor").toString())
        // Without the skip, all four questions appear in order.
        assertEquals(listOf("p1", "p2", "p3", "p4"), codigos(e.payload))
    }
}
