package com.syneria.survey.data

/**
 * Una encuesta guardada en el teléfono.
 */
data class EncuestaLocal(
    val uuid: String,
    val usuarioId: Long,
    val pais: String,
    val payload: String,
    val estadoEnvio: String,
    val mensaje: String?,
    val inicio: Long,
    val fin: Long,
    val latitud: Double?,
    val longitud: Double?,
    val precision: Double?,
    val sincronizadaEn: String?,
    val respuestas: Int,
    val canal: String = "app",
)
