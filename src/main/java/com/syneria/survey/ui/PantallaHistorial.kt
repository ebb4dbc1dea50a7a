/*
 * Shows all of the logged-in user's surveys, grouped by day with the newest day first, with a day
 * selector, a sent or pending filter, a count summary and a detail dialog. Days are keyed as
 * yyyy-MM-dd formatted with Locale.US, and today and each section header use that same key. The
 * selected day and the filter are state, and the visible list is recomputed from them on each
 * recomposition.
 */
package com.syneria.survey.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.EstadoEnvio
import com.syneria.survey.util.T
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Historial de solo lectura: todas las encuestas del usuario por día, con filtros y detalle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaHistorial(estado: Estado, onAtras: () -> Unit) {
    val u = estado.usuario ?: return
    // Loaded once while the screen stays in composition, so surveys saved elsewhere appear only
    // after re-entering.
    val todas = remember { estado.base.todas(u.id) }
    // Los días se agrupan con un solo formato de clave; "hoy" va en el mismo formato.
    val claveDia = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    val formatoChip = remember { SimpleDateFormat("EEE dd/MM", Locale(T.idioma)) }
    val hoy = claveDia.format(Date())
    // The keys are yyyy-MM-dd strings, so reverse string order is also newest-date-first order.
    val dias = remember { todas.groupBy { claveDia.format(Date(it.inicio)) }.toSortedMap(Comparator.reverseOrder()) }
    val fechaSel = remember { mutableStateOf<String?>(null) }
    val filtro = remember { mutableStateOf("todas") }
    val detalle = remember { mutableStateOf<EncuestaLocal?>(null) }
    val fechas = PantallaHistorialFechas(todas, dias, hoy, formatoChip, claveDia, fechaSel)

    // With no day selected, all surveys are used. "pendientes" keeps everything not ENVIADA, so
    // surveys in ERROR count as pending.
    val visibles = (fechaSel.value?.let { dias[it] } ?: todas).filter {
        when (filtro.value) {
            "enviadas" -> it.estadoEnvio == EstadoEnvio.ENVIADA
            "pendientes" -> it.estadoEnvio != EstadoEnvio.ENVIADA
            else -> true
        }
    }
    BackHandler(onBack = onAtras)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(T.get("mis_encuestas")) },
                navigationIcon = { PantallaHistorialIconButtonContent(onAtras)() },
            )
        },
        containerColor = Colores.Fondo,
    ) { relleno ->
        LazyColumn(
            Modifier.fillMaxSize().padding(relleno),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { HistorialSoloLecturaItem(estado) }
            item { fechas(this) }
            item { HistorialFiltrosItem(filtro) }
            item {
                // The summary counts only the rows left after both the day and state filters;
                // pending is whatever is not sent.
                val enviadas = visibles.count { it.estadoEnvio == EstadoEnvio.ENVIADA }
                HistorialResumenItem(visibles, enviadas, visibles.size - enviadas)
            }
            if (visibles.isEmpty()) item { Text(T.get("sin_encuestas_lista"), color = Colores.TextoSuave) }
            // Today's key gets the "hoy" label. Any other key is parsed back and formatted as
            // weekday and day/month in the interface language, with its first letter upper-cased.
            visibles.groupBy { claveDia.format(Date(it.inicio)) }.forEach { (k, lista) ->
                val dia = if (k == hoy) T.get("hoy")
                    else formatoChip.format(claveDia.parse(k)!!).replaceFirstChar { it.uppercase(Locale.ROOT) }
                // Each day header is keyed by its day key, and the rows below it by survey uuid.
                item(key = k) { EncuestasDiaItem(lista, dia) }
                val clave = ItemKeyLambda({ (it as EncuestaLocal).uuid }, lista)
                items(lista.size, { clave(it)!! }, ItemContentTypeLambda(ItemsDefaultKey, lista)) { i ->
                    ItemEncuesta(i, lista, detalle)
                }
            }
        }
    }
    // The detail dialog sits outside the Scaffold and opens when a row sets detalle.
    DetalleEncuesta(detalle)
}
