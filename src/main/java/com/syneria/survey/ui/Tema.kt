/*
 * Wraps content in a Material 3 light theme whose colour roles come from the shared palette, with
 * white for on-primary and surface. Any composable inside reads these colours through
 * MaterialTheme, and roles not listed keep the library's light defaults.
 */
package com.syneria.survey.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun TemaEncuestas(contenido: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Colores.Primario,
            onPrimary = Color.White,
            primaryContainer = Colores.PrimarioSuave,
            onPrimaryContainer = Color(0xFF1E1B4B),
            secondary = Colores.Secundario,
            background = Colores.Fondo,
            surface = Color.White,
            surfaceVariant = Color(0xFFF1F5F9),
            error = Colores.Error,
            outline = Colores.Borde
        ),
        content = contenido
    )
}
