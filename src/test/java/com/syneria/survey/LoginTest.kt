/*
 * Tests login through the UI and through Estado.entrar directly: a successful login that is saved
 * and remembered across launches, logout that clears the token locally and then on the server, and
 * each rejection message. The last test drives Estado without any UI to reach the server's attempt
 * limit and the no-network message.
 */
package com.syneria.survey

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.syneria.survey.data.Api
import com.syneria.survey.data.ApiException
import com.syneria.survey.ui.Estado
import com.syneria.survey.util.T
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun cerrar() = cerrarApps()

    /**
     * Clears each field before typing, so that repeated attempts do not add to the previous input.
     */
    private fun entrar(correo: String, clave: String) {
        rule.onNodeWithText(T.get("correo")).performTextClearance()
        rule.onNodeWithText(T.get("correo")).performTextInput(correo)
        rule.onNodeWithText(T.get("contrasena")).performTextClearance()
        rule.onNodeWithText(T.get("contrasena")).performTextInput(clave)
        rule.onNodeWithText(T.get("entrar")).performClick()
    }

    @Test fun entraGuardaLaSesionYSale() {
        val app = abrirApp()
        // The server field is first found by its prefilled default and cleared, then filled by its
        // label, since its text has changed.
        rule.onNodeWithText(BuildConfig.SERVIDOR_DEFECTO).performTextClearance()
        rule.onNodeWithText(T.get("servidor")).performTextInput(Servidor.url)
        entrar(ANNA, CLAVE_ANNA)
        rule.esperarTexto("Anna Schmidt")
        // Logging in also stores the questionnaire; the test server hands out id 7.
        assertEquals(7L, prefs().cuestionario()?.id)
        // The token is kept before closing so it can be tested against the server after logout.
        val token = prefs().token
        app.close()

        // Un nuevo arranque con la sesión guardada abre el inicio.
        abrirApp()
        // The second launch, with the session saved, goes straight to the home screen.
        rule.esperarTexto("Anna Schmidt")
        rule.onNodeWithText(T.get("salir")).performClick()
        rule.esperarTexto(T.get("entrar"))
        // The local token is gone as soon as the login screen appears.
        assertNull(prefs().token)
        // El cierre remoto corre en otro hilo: el token deja de valer en el servidor.
        rule.waitUntil(15_000) {
            // Polls for up to 15 s; a call that still succeeds, or any error other than 401, keeps
            // it waiting.
            try { Api(Servidor.url, token).yo(); false } catch (e: ApiException) { e.codigo == 401 }
        }
    }

    @Test fun rechazosSeMuestranYSeQuedaEnLogin() {
        prefs().servidor = Servidor.url
        abrirApp()
        entrar(ANNA, "mal")
        // This rejection text is shown just as it is written.
        rule.esperarTexto("Las credenciales no son correctas.")
        entrar("bernd@example.de", "clave-bernd-2")
        rule.esperarTexto(T.get("solo_encuestadores"))
        entrar("giulia@example.it", "clave-giulia-3")
        rule.esperarTexto(T.get("pais_distinto"))
        entrar("sinpais@example.org", "clave-sinpais-4")
        rule.esperarTexto(T.get("sin_pais"))
        // After each rejection, nothing about the session is stored.
        assertNull(prefs().token)
        assertNull(prefs().usuario())
    }

    @Test fun erroresDelServidorYSinRed() = runBlocking {
        prefs().servidor = Servidor.url
        val estado = Estado(ctx())
        // Tras cinco fallos seguidos el servidor responde 429 con su código, que T traduce.
        repeat(5) { estado.entrar("intentos@example.de", "x") }
        // The sixth attempt must come back as the translated too-many-attempts message.
        assertEquals(T.get("demasiados_intentos"), estado.entrar("intentos@example.de", "x"))
        // Points at a loopback address that the test expects to refuse connections, so entrar must
        // return the network error text.
        prefs().servidor = "http://127.0.0.1:1"
        assertEquals(T.get("error_red"), estado.entrar(ANNA, CLAVE_ANNA))
        // A failed login leaves no user in Estado.
        assertNull(estado.usuario)
    }
}
