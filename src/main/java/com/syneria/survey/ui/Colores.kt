package com.syneria.survey.ui

import androidx.compose.ui.graphics.Color

/** Paleta de colores de la app. */
object Colores {
    /**
     * Values are packed as 0xAARRGGBB, so the leading FF makes every color fully opaque.
     */
    val Primario = Color(0xFF4F46E5)
    val Secundario = Color(0xFF7C3AED)
    val Fondo = Color(0xFFF5F7FB)
    val Borde = Color(0xFFE2E8F0)
    val TextoSuave = Color(0xFF64748B)
    val Exito = Color(0xFF059669)
    val ExitoFondo = Color(0xFFD1FAE5)
    val Aviso = Color(0xFFB45309)
    val AvisoFondo = Color(0xFFFEF3C7)
    val Error = Color(0xFFE11D48)
    val ErrorFondo = Color(0xFFFFE4E6)
    val PrimarioSuave = Color(0xFFEEF2FF)
}

/** Color del texto principal (p. ej. el botón de volver del historial). */
val TextPrimary = Color(0xFF0F172A)
