/*
 * Small Compose building blocks shared by the screens: labelled rows, metric and counter cards,
 * chips, survey list rows, coloured banners and a read-only detail dialog. Most of them draw
 * inside Tarjeta, a full-width white rounded Card whose body runs in a padded Column, so callers
 * pass a Modifier for sizing or clicks and ColumnScope content. The send-state text and colour of
 * an EncuestaLocal come from textoEstado, which both the list row and the detail dialog use, so
 * both always show the same label. DetalleEncuesta is driven by a MutableState the caller owns:
 * putting a survey in it opens the dialog, and closing writes null back.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.EstadoEnvio
import com.syneria.survey.util.T
import com.syneria.survey.util.Utiles
import java.util.Locale

/** Etiqueta a la izquierda y valor a la derecha. */
@Composable
fun Fila(etiqueta: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // weight(1f) lets the label take all spare width, which pushes the value to the right edge
        // however long the label is.
        Text(etiqueta, color = Colores.TextoSuave, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(valor, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    }
}

/** Métrica: título, número grande, pie y, si se da, una barra de progreso. */
@Composable
fun Dato(titulo: String, valor: String, pie: String, modifier: Modifier, color: Color, progreso: Float? = null) {
    Tarjeta(modifier) {
        Text(titulo, color = Colores.TextoSuave, fontSize = 13.sp)
        Text(valor, color = color, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp)
        // A null progreso hides the bar. Other values are clamped to 0..1, so a ratio of 1.3 draws
        // a full bar and -0.2 draws an empty one.
        if (progreso != null) LinearProgressIndicator(
            progress = { progreso.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        )
        Text(pie, color = Colores.TextoSuave, fontSize = 12.sp)
    }
}

/** Contador del resumen del historial. */
@Composable
fun Resumen(etiqueta: String, n: Int, color: Color, modifier: Modifier) {
    Tarjeta(modifier) {
        Text(n.toString(), color = color, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
        Text(etiqueta, color = Colores.TextoSuave, fontSize = 12.sp)
    }
}

@Composable
fun Filtro(etiqueta: String, seleccionado: Boolean, onClick: () -> Unit) {
    FilterChip(selected = seleccionado, onClick = onClick, label = { Text(etiqueta) })
}

/** Chip de un día: etiqueta, total y, si hay, las pendientes. */
@Composable
fun ChipFecha(etiqueta: String, total: String, pendientes: Int, seleccionado: Boolean, onClick: () -> Unit) {
    FilterChip(selected = seleccionado, onClick = onClick, label = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$etiqueta · $total")
            // The pending badge appears only for a positive count, so 0 shows just "label ·
            // total".
            if (pendientes > 0) PendientesEtiqueta(pendientes)
        }
    })
}

/** Una encuesta en la lista: hora, respuestas y estado de envío. */
@Composable
fun FilaEncuesta(e: EncuestaLocal, onClick: () -> Unit) {
    // clickable is set on the modifier handed to Tarjeta, so the whole card is the tap target;
    // Tarjeta then adds fillMaxWidth to it.
    Tarjeta(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Utiles.hora(e.inicio), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.width(12.dp))
            // The weighted answer count absorbs the spare width, which keeps the state text
            // right-aligned.
            Text("${e.respuestas} ${T.get("respuestas")}", color = Colores.TextoSuave,
                modifier = Modifier.weight(1f))
            val (texto, color) = textoEstado(e)
            Text(texto, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Only ENVIADA and ERROR get their own text; every other state falls to the pending text with the
 * warning colour.
 */
private fun textoEstado(e: EncuestaLocal): Pair<String, Color> = when (e.estadoEnvio) {
    EstadoEnvio.ENVIADA -> T.get("estado_enviada") to Colores.Exito
    EstadoEnvio.ERROR -> T.get("estado_error") to Colores.Error
    else -> T.get("estado_pendiente") to Colores.Aviso
}

/** Aviso de color con icono. */
@Composable
fun Aviso(texto: String, fondo: Color, color: Color, icono: ImageVector) {
    Surface(color = fondo, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // No content description is set, so the text next to the icon carries the meaning.
            Icon(icono, contentDescription = null, tint = color)
            Spacer(Modifier.width(10.dp))
            Text(texto, color = color, fontSize = 14.sp)
        }
    }
}

/** GPS apagado: aviso con el botón que abre los ajustes de ubicación. */
@Composable
fun AvisoGps(estado: Estado) {
    Column {
        Aviso(T.get("gps_banner"), Colores.AvisoFondo, Colores.Aviso, Icons.Default.LocationOn)
        // The settings screen is opened with the Context held by Estado, not the composition's
        // LocalContext.
        TextButton(onClick = { Utiles.abrirAjustesUbicacion(estado.ctx) }) { Text(T.get("activar_gps")) }
    }
}

@Composable
fun Tarjeta(modifier: Modifier = Modifier, contenido: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so every card spans the full width even
    // when a clickable or weighted modifier is passed in.
    Card(
        modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), content = contenido)
    }
}

@Composable
fun AvisoSincronizando() =
    Aviso(T.get("sincronizando"), Colores.PrimarioSuave, Colores.Primario, Icons.Default.Refresh)

@Composable
fun AvisoSinConexion() =
    Aviso(T.get("sin_conexion"), Colores.AvisoFondo, Colores.Aviso, Icons.Default.Warning)

@Composable
fun TituloEncuestasHoy() {
    Text(T.get("encuestas_hoy"), fontWeight = FontWeight.Bold, fontSize = 17.sp)
}

@Composable
fun SinEncuestasHoy() {
    Text(T.get("sin_encuestas"), color = Colores.TextoSuave)
}

/** Detalle de solo lectura de la encuesta guardada en [detalle]; cerrarlo lo vacía. */
@Composable
fun DetalleEncuesta(detalle: MutableState<EncuestaLocal?>) {
    // With no survey stored the composable returns before emitting anything, so the dialog exists
    // only while detalle holds a value.
    val e = detalle.value ?: return
    // Tapping outside and pressing Close both set detalle to null, which recomposes and removes
    // the dialog.
    AlertDialog(
        onDismissRequest = { detalle.value = null },
        confirmButton = { TextButton(onClick = { detalle.value = null }) { Text(T.get("cerrar")) } },
        title = { Text(T.get("detalle")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Fila(T.get("inicio"), Utiles.fechaHora(e.inicio))
                Fila(T.get("fin"), Utiles.fechaHora(e.fin))
                // Duration is whole minutes by integer division of the millisecond gap: 299 000 ms
                // (4 min 59 s) shows 4, and anything under a minute shows 0.
                Fila(T.get("duracion"), "${(e.fin - e.inicio) / 60_000} ${T.get("min")}")
                // Both coordinates must be present to show a position. Accuracy defaults to 0 when
                // missing and is truncated to whole metres, so 12.8 shows ±12 m. Locale.US keeps a
                // dot as the decimal separator whatever the device language.
                Fila(
                    T.get("ubicacion"),
                    if (e.latitud == null || e.longitud == null) T.get("sin_gps")
                    else String.format(Locale.US, "%.5f, %.5f (±%d m)", e.latitud, e.longitud, (e.precision ?: 0.0).toInt()),
                )
                Fila(T.get("respuestas"), e.respuestas.toString())
                // The channel label key is built by prefixing the stored channel, so canal "app"
                // looks up "canal_app".
                Fila(T.get("canal"), T.get("canal_" + e.canal))
                Fila(T.get("identificador"), e.uuid)
                val (texto, color) = textoEstado(e)
                Text(texto, color = color, fontWeight = FontWeight.SemiBold)
                // The server's message for a failed send is shown only when one was stored.
                e.mensaje?.let { Text(it, color = Colores.Error, fontSize = 13.sp) }
                // The sync-time row appears only when Utiles.horaDesdeIso returns a value for
                // sincronizadaEn.
                Utiles.horaDesdeIso(e.sincronizadaEn)?.let { Fila(T.get("sincronizada_a"), it) }
            }
        },
    )
}
