package com.syneria.survey.data

/** Una opción de respuesta con la clave canónica y su etiqueta por idioma. */
data class Opcion(
    val codigo: String,
    val etiquetas: Map<String, String>,
) {
    /**
     * Falls back to the Spanish label, then to the code itself.
     */
    fun etiqueta(idioma: String): String =
        etiquetas[idioma] ?: etiquetas["es"] ?: codigo
}
