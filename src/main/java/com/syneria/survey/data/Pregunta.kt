package com.syneria.survey.data

// Pregunta del cuestionario, con textos por idioma y salto condicional.
data class Pregunta(
    val codigo: String,
    val orden: Int,
    val modulo: String,
    val tipo: String,
    val obligatoria: Boolean,
    val minimo: Int?,
    val maximo: Int?,
    val textos: Map<String, String>,        // idioma -> texto
    val saltoSiOpcion: String?,
    val saltoIrA: String?,
    val opciones: List<Opcion>
) {
    // Texto en el idioma pedido, con salto a 'es' y al código si falta.
    fun texto(idioma: String): String =
        textos[idioma] ?: textos["es"] ?: codigo
}
