/*
 * Login form that keeps the email, password and server address in remembered local state and signs
 * the interviewer in. Pressing the button first saves the server address to preferences, then
 * calls estado.entrar in a coroutine. A null result counts as success and runs alEntrar; any other
 * result is shown as the error text. The button stays disabled while a request is running or while
 * any field is blank, and it shows a spinner in place of its label while the request runs.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.R
import com.syneria.survey.util.T
import kotlinx.coroutines.launch

/** Inicio de sesión del encuestador, con la dirección del servidor. */
@Composable
fun PantallaLogin(estado: Estado, alEntrar: () -> Unit) {
    var correo by remember { mutableStateOf("") }
    var contrasena by remember { mutableStateOf("") }
    // Seeded once from the saved server address; because of remember, later changes to prefs do
    // not refill this field while the screen stays composed.
    var servidor by remember { mutableStateOf(estado.prefs.servidor) }
    var cargando by remember { mutableStateOf(false) }
    // Holds the message returned by the last attempt; null hides the error line, and each new
    // press resets it to null before the request starts.
    var error by remember { mutableStateOf<String?>(null) }
    // Scope tied to this composition, so a login still in flight is cancelled if the screen leaves
    // composition.
    val alcance = rememberCoroutineScope()

    // verticalScroll comes before padding, so the 24.dp padding belongs to the scrolled content
    // and the form can still be reached on short screens.
    Column(
        Modifier.fillMaxSize().background(Colores.Fondo).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Text(stringResource(R.string.app_name), fontWeight = FontWeight.ExtraBold, fontSize = 26.sp)
        Text(T.get("sub_login"), color = Colores.TextoSuave)
        OutlinedTextField(
            correo, { correo = it }, label = { Text(T.get("correo")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            contrasena, { contrasena = it }, label = { Text(T.get("contrasena")) },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        Text(T.get("config_servidor"), color = Colores.TextoSuave, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            servidor, { servidor = it }, label = { Text(T.get("servidor")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = Colores.Error) }
        // Con campos vacíos no se envía nada.
        Button(
            onClick = {
                cargando = true
                error = null
                estado.prefs.servidor = servidor
                alcance.launch {
                    // Only the email is trimmed; the password is sent exactly as typed, spaces
                    // included.
                    error = estado.entrar(correo.trim(), contrasena)
                    // The loading flag is cleared on both success and failure, so after a
                    // rejection the button can be pressed again.
                    cargando = false
                    // Navigation happens only when entrar returned null.
                    if (error == null) alEntrar()
                }
            },
            enabled = !cargando && correo.isNotBlank() && contrasena.isNotBlank() && servidor.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            // The small white spinner takes the label's place, so the button keeps its 52.dp
            // height while loading.
            if (cargando) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(T.get("entrar"))
        }
    }
}
