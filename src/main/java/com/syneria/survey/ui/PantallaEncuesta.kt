/*
 * Runs one survey from start to finish: an intro step with a consent checkbox, then the questions
 * one at a time, then a closing step. The route through the questions is kept as a stack of
 * indices, so skip rules and Back both work, and answers are kept in a map keyed by question code.
 * While the screen is shown it listens for location fixes. On finishing, guardar picks a location,
 * builds the survey with nuevaEncuesta, stores it locally and tries to send it at once when
 * online. nuevaEncuesta builds the server's JSON payload from the answered questions on the route
 * taken.
 */
package com.syneria.survey.ui

import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.Cuestionario
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.EstadoEnvio
import com.syneria.survey.data.Pregunta
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion
import com.syneria.survey.util.Utiles
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Una encuesta nueva: consentimiento, una pregunta a la vez, ubicación, guardado y envío. */
@Composable
fun PantallaEncuesta(estado: Estado, onFin: () -> Unit, onOtra: () -> Unit) {
    // Without a stored questionnaire the screen renders nothing.
    val c = estado.cuestionario ?: return
    val ctx = LocalContext.current
    val alcance = rememberCoroutineScope()
    // Question and option texts use the language for the questionnaire's country, which can differ
    // from the interface language.
    val idioma = T.idiomaDePais(c.pais)
    // Remembered, so the start time is fixed at first composition and survives recomposition.
    val inicio = remember { System.currentTimeMillis() }
    // paso goes "intro", then "preguntas", then "fin". Any value other than the first two renders
    // the closing step.
    var paso by remember { mutableStateOf("intro") }
    var consiento by remember { mutableStateOf(false) }
    // Índices de las preguntas por el camino realmente seguido; la última es la actual.
    val camino = remember { mutableStateListOf(0) }
    // Answers stay in the map after going back, but only the questions still on camino are saved.
    val respuestas = remember { mutableStateMapOf<String, List<String>>() }
    var falta by remember { mutableStateOf(false) }
    var fix by remember { mutableStateOf<Location?>(null) }
    var dialogoSalir by remember { mutableStateOf(false) }
    var dialogoUbicacion by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }
    var enviada by remember { mutableStateOf(false) }

    // Ubicación mientras se muestra la pantalla; cada fix queda guardado como el último.
    DisposableEffect(Unit) {
        // Each fix is also stored as the last known location, which later surveys can fall back
        // on. The returned stop function is called when the screen leaves composition.
        val parar = Ubicacion.escuchar(ctx) {
            fix = it
            estado.prefs.guardarUltimaUbicacion(it.latitude, it.longitude, it.accuracy)
        }
        onDispose { parar() }
    }
    // Before the closing step, Back opens a confirmation dialog instead of leaving. On the closing
    // step it is not intercepted.
    BackHandler(enabled = paso != "fin") { dialogoSalir = true }

    fun guardar() {
        // Setting guardando disables the Finish button while the save runs, so a second tap cannot
        // start another save.
        val u = estado.usuario ?: return
        guardando = true
        // The location to store is chosen from the current fix, the last saved location and the
        // country, and may be null.
        val ub = Ubicacion.elegir(ctx, fix, estado.prefs.ultimaUbicacion(), c.pais)
        // The questions are passed in route order, so questions that were skipped or backed out of
        // are left out.
        val e = nuevaEncuesta(c, u.id, estado.idTablet(), inicio, camino.map { c.preguntas[it] }, respuestas, ub)
        // The survey is written locally before any network attempt, so a failed send does not lose
        // it.
        estado.base.guardar(e)
        alcance.launch {
            // Con conexión se envía ya; si falla queda pendiente para la sincronización.
            enviada = Utiles.hayConexion(ctx) && runCatching {
                withContext(Dispatchers.IO) { estado.enviar(listOf(e)).first == 1 }
            }.getOrDefault(false)
            // The closing step is shown once the attempt ends, whatever its outcome.
            paso = "fin"
        }
    }

    fun siguiente() {
        val actual = camino.last()
        val p = c.preguntas[actual]
        // Blank entries are dropped, so a text answer made only of spaces counts as unanswered.
        val valor = respuestas[p.codigo].orEmpty().filter { it.isNotBlank() }
        if (p.obligatoria && valor.isEmpty()) {
            falta = true
            return
        }
        falta = false
        // The skip applies only when the trigger option is among the answers. An unknown target
        // code gives -1 from indexOfFirst and falls back to the next question. At index 2 with a
        // target at index 5, camino grows by 5, not 3.
        val salto = if (p.saltoSiOpcion != null && p.saltoSiOpcion in valor)
            c.preguntas.indexOfFirst { it.codigo == p.saltoIrA } else -1
        val sig = if (salto >= 0) salto else actual + 1
        // Past the last question the survey is saved, but with no fix yet the location dialog asks
        // first.
        when {
            sig < c.preguntas.size -> camino.add(sig)
            fix == null -> dialogoUbicacion = true
            else -> guardar()
        }
    }

    Column(
        Modifier.fillMaxSize().background(Colores.Fondo).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The location status line is hidden on the closing step.
        if (paso != "fin") Text(
            T.get(if (fix != null) "ubicacion_lista" else "ubicacion_buscando"),
            color = if (fix != null) Colores.Exito else Colores.TextoSuave, fontSize = 13.sp,
        )
        when (paso) {
            "intro" -> {
                Text(T.get("intro"))
                Tarjeta {
                    Text(T.get("consentimiento"), fontWeight = FontWeight.Bold)
                    // The whole row toggles consent, so tapping the text also ticks the box.
                    Row(Modifier.clickable { consiento = !consiento }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(consiento, { consiento = it })
                        Text(T.get("consentimiento_texto"))
                    }
                }
                // Starting is possible only after consent is given.
                Button(onClick = { paso = "preguntas" }, enabled = consiento, modifier = Modifier.fillMaxWidth()) {
                    Text(T.get("comenzar"))
                }
            }
            "preguntas" -> {
                val actual = camino.last()
                val p = c.preguntas[actual]
                // The number shown is the current question's position in the full list, so after a
                // skip it jumps, for example from 3 to 6.
                Text("${T.get("pregunta")} ${actual + 1} ${T.get("de")} ${c.preguntas.size}", color = Colores.TextoSuave)
                Text(p.texto(idioma), fontWeight = FontWeight.Bold, fontSize = 19.sp)
                // Any change to the answer clears the required-answer warning.
                Respuesta(p, idioma, respuestas[p.codigo].orEmpty()) { respuestas[p.codigo] = it; falta = false }
                if (falta) Text(T.get("obligatoria"), color = Colores.Error)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Back pops the last index, which returns exactly to the question shown
                    // before, even across a skip. It is disabled on the first question, so the
                    // path never empties; last() on an empty list would throw.
                    OutlinedButton(
                        onClick = { camino.removeAt(camino.lastIndex); falta = false },
                        enabled = camino.size > 1, modifier = Modifier.weight(1f),
                    ) { Text(T.get("anterior")) }
                    val ultima = actual == c.preguntas.lastIndex
                    Button(onClick = { siguiente() }, enabled = !guardando, modifier = Modifier.weight(1f)) {
                        Text(T.get(if (ultima) "finalizar" else "siguiente"))
                    }
                }
            }
            else -> {
                Text(T.get("guardada"), fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
                Text(T.get(if (enviada) "guardada_enviada" else "guardada_local"))
                Button(onClick = onOtra, modifier = Modifier.fillMaxWidth()) { Text(T.get("nueva")) }
                OutlinedButton(onClick = onFin, modifier = Modifier.fillMaxWidth()) { Text(T.get("volver")) }
            }
        }
    }

    if (dialogoSalir) AlertDialog(
        onDismissRequest = { dialogoSalir = false },
        confirmButton = { TextButton(onClick = { dialogoSalir = false; onFin() }) { Text(T.get("salir_si")) } },
        dismissButton = { TextButton(onClick = { dialogoSalir = false }) { Text(T.get("cancelar")) } },
        text = { Text(T.get("salir_encuesta")) },
    )
    // The dialog shows what would be stored without a fix. Save anyway calls guardar with no fix,
    // and Wait just closes so a fix can still arrive. The age is shown in whole minutes, so
    // edadSeg 150 shows 2.
    if (dialogoUbicacion) {
        // Lo que se guardaría sin fix del momento: la última ubicación conocida o ninguna.
        val aprox = Ubicacion.elegir(ctx, null, estado.prefs.ultimaUbicacion(), c.pais)
        AlertDialog(
            onDismissRequest = { dialogoUbicacion = false },
            confirmButton = {
                TextButton(onClick = { dialogoUbicacion = false; guardar() }) { Text(T.get("guardar_asi")) }
            },
            dismissButton = { TextButton(onClick = { dialogoUbicacion = false }) { Text(T.get("esperar")) } },
            title = { Text(T.get("sin_ubicacion_titulo")) },
            text = {
                Text(
                    if (aprox == null) T.get("sin_ubicacion_ninguna")
                    else T.f("sin_ubicacion_ultima", aprox.edadSeg / 60, aprox.precision.toInt())
                )
            },
        )
    }
}

/** Controles de respuesta según el tipo de la pregunta. */
@Composable
private fun Respuesta(p: Pregunta, idioma: String, valor: List<String>, alCambiar: (List<String>) -> Unit) {
    // Types other than multiple choice, scale and text, including single choice, fall through to
    // radio buttons.
    when (p.tipo) {
        "seleccion_multiple" -> {
            Text(T.get("varias"), color = Colores.TextoSuave)
            p.opciones.forEach { o ->
                val marcada = o.codigo in valor
                // Tapping the row removes the code if it is present and appends it otherwise. The
                // Checkbox has no handler of its own, so the row is the only tap target.
                Row(
                    Modifier.fillMaxWidth().clickable { alCambiar(if (marcada) valor - o.codigo else valor + o.codigo) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(marcada, null)
                    Text(o.etiqueta(idioma))
                }
            }
        }
        "escala" -> {
            Text(T.get("escala"), color = Colores.TextoSuave)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Missing bounds default to 0 and 10, and the range is inclusive, so minimo 1 and
                // maximo 5 give five chips. Picking one replaces the answer with that single
                // value.
                for (n in (p.minimo ?: 0)..(p.maximo ?: 10)) {
                    FilterChip(n.toString() in valor, { alCambiar(listOf(n.toString())) }, label = { Text(n.toString()) })
                }
            }
        }
        "texto" -> OutlinedTextField(
            valor.firstOrNull().orEmpty(), { alCambiar(listOf(it)) },
            label = { Text(T.get("escriba")) }, modifier = Modifier.fillMaxWidth(),
        )
        else -> p.opciones.forEach { o ->
            Row(
                Modifier.fillMaxWidth().clickable { alCambiar(listOf(o.codigo)) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Picking an option replaces the answer with that one code.
                RadioButton(o.codigo in valor, null)
                Text(o.etiqueta(idioma))
            }
        }
    }
}

/** La encuesta a guardar, con el JSON que recibe el servidor como payload. */
internal fun nuevaEncuesta(
    c: Cuestionario, usuarioId: Long, tablet: String, inicio: Long,
    preguntas: List<Pregunta>, respuestas: Map<String, List<String>>, ub: Ubicacion.Elegida?,
): EncuestaLocal {
    // fin is taken when the survey is built, so the duration runs until the save.
    val fin = System.currentTimeMillis()
    val lista = JSONArray()
    // Solo las preguntas del camino seguido, y las que tienen respuesta.
    for (p in preguntas) {
        // The same blank filter as in siguiente, so optional questions left unanswered are left
        // out of the payload.
        val v = respuestas[p.codigo].orEmpty().filter { it.isNotBlank() }
        if (v.isEmpty()) continue
        // Value shapes: multiple choice gives an array of codes, a scale gives an integer parsed
        // from the chip text ("7" becomes 7), and every other type gives the first string.
        val valor: Any = when (p.tipo) {
            "seleccion_multiple" -> JSONArray(v)
            "escala" -> v.first().toInt()
            else -> v.first()
        }
        lista.put(JSONObject().put("codigo", p.codigo).put("valor", valor))
    }
    // The same fresh UUID goes into the payload and the EncuestaLocal; enviar later marks send
    // results by it.
    val uuid = UUID.randomUUID().toString()
    val payload = JSONObject()
        .put("uuid", uuid).put("cuestionario_id", c.id).put("version", c.version).put("pais", c.pais)
        .put("tablet", tablet).put("inicio", Utiles.fechaServidor(inicio)).put("fin", Utiles.fechaServidor(fin))
        .put("canal", "app").put("respuestas", lista)
    // Location fields are added only when a location was chosen. Otherwise the payload has none
    // and the entity stores nulls.
    ub?.let {
        payload.put("latitud", it.latitud).put("longitud", it.longitud).put("precision", it.precision)
            .put("edad_ubicacion_seg", it.edadSeg).put("fuente_ubicacion", it.fuente)
    }
    // Every new survey starts as PENDIENTE. respuestas counts the answers placed in the payload,
    // not the questions shown.
    return EncuestaLocal(
        uuid = uuid, usuarioId = usuarioId, pais = c.pais, payload = payload.toString(),
        estadoEnvio = EstadoEnvio.PENDIENTE, mensaje = null, inicio = inicio, fin = fin,
        latitud = ub?.latitud, longitud = ub?.longitud, precision = ub?.precision,
        sincronizadaEn = null, respuestas = lista.length(), canal = "app",
    )
}
