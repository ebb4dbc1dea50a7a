/*
 * Renders a full-width text button, with a small date icon before its localized label, that passes
 * each click straight to the caller's history callback.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syneria.survey.util.T

/** Abre la pantalla de historial. */
@Composable
internal fun BotonHistorial(alHistorial: () -> Unit) {
    TextButton(onClick = alHistorial, modifier = Modifier.fillMaxWidth()) {
        // The content description is null because the label text beside the icon already names the
        // action.
        Icon(Icons.Default.DateRange, contentDescription = null,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // The label comes from T by key, so its wording follows the active translation.
        Text(T.get("mis_encuestas"))
    }
}
