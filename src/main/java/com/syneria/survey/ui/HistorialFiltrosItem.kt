/*
 * Draws a row of three filter chips bound to one shared filter value. Tapping a chip writes its
 * key into that state, and a chip shows as selected only while the state holds its key. Any other
 * stored value leaves every chip unselected.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.syneria.survey.util.T

/** Chips para filtrar el historial por estado de sincronización. */
@Composable
fun LazyItemScope.HistorialFiltrosItem(filtro: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The stored key "todas" matches its label key, while the other two chips store keys
        // without the "filtro_" prefix.
        Filtro(T.get("todas"), filtro.value == "todas") { filtro.value = "todas" }
        Filtro(T.get("filtro_enviadas"), filtro.value == "enviadas") { filtro.value = "enviadas" }
        Filtro(T.get("filtro_pendientes"), filtro.value == "pendientes") { filtro.value = "pendientes" }
    }
}
