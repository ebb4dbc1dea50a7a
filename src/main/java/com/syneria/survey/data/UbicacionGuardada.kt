package com.syneria.survey.data

// Última ubicación guardada en las preferencias.
data class UbicacionGuardada(
    val latitud: Double,
    val longitud: Double,
    val precision: Float,
    val hora: Long          // cuándo se guardó (ms)
)
