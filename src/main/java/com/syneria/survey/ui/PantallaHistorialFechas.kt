/*
 * Renders a horizontal row of date filter chips for a survey history: a chip for every entry, then
 * one chip per day key. Each chip shows how many surveys its group holds and how many have a send
 * status other than "enviada". Tapping a chip writes its key, or null for the all-entries chip,
 * into the shared fechaSel state, and each chip reads that same state back to decide whether it is
 * selected.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.util.T
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedMap

internal class PantallaHistorialFechas(
    private val todas: List<EncuestaLocal>,
    private val dias: SortedMap<String, List<EncuestaLocal>>,
    private val hoy: String,
    private val formatoChip: SimpleDateFormat,
    private val claveDia: SimpleDateFormat,
    private val fechaSel: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                ChipFecha(
                    T.get("todas"),
                    todas.size.toString(),
                    todas.count { it.estadoEnvio != "enviada" },
                    fechaSel.value == null,
                    onClick = {
                        fechaSel.value = null
                    },
                )
            }
            // Chips follow the key order of the SortedMap, so its comparator decides their order.
            items(dias.keys.toList()) { k ->
                val grupo = dias[k] ?: emptyList<EncuestaLocal>()
                val etiqueta = if (k == hoy) {
                    T.get("hoy")
                } else {
                    // Keys other than hoy are parsed with claveDia, reformatted with formatoChip,
                    // and get their first character uppercased using root-locale rules.
                    formatoChip.format(claveDia.parse(k) ?: Date()).replaceFirstChar { it.uppercase(
                        Locale.ROOT) }
                }
                ChipFecha(
                    etiqueta,
                    grupo.size.toString(),
                    grupo.count { it.estadoEnvio != "enviada" },
                    fechaSel.value == k,
                    onClick = {
                        fechaSel.value = k
                    },
                )
            }
        }
    }
}
