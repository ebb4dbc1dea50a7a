package com.syneria.survey.data

/** Error devuelto por la API. */
class ApiException(
    val codigo: Int,
    mensaje: String,
    val clave: String = "",
    val errores: Map<String, String> = emptyMap(),
) : Exception(mensaje)
