package com.syneria.survey.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Material3 components inside contenido read their colors from this scheme.
 */
@Composable
fun TemaEncuestas(contenido: @Composable () -> Unit) {
    // Only the light scheme is set; roles not listed keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Colores.primario,
            onPrimary = Color.White,
            primaryContainer = Colores.primarioSuave,
            onPrimaryContainer = Color(0xFF1E1B4B),
            secondary = Colores.secundario,
            background = Colores.fondo,
            surface = Color.White,
            surfaceVariant = Color(0xFFF1F5F9),
            error = Colores.error,
            outline = Colores.borde
        ),
        content = contenido
    )
}
