/*
 * Converts a user to a JSON string and back; pais is written as JSON null when absent, so it reads
 * back as null.
 */
package com.syneria.survey.data

import org.json.JSONObject

data class Usuario(
    val id: Long,
    val nombre: String,
    val correo: String,
    val rol: String,
    val pais: String?,
    val idioma: String
) {
    fun aJson(): String = JSONObject()
        .put("id", id).put("nombre", nombre).put("correo", correo).put("rol", rol)
        .put("pais", pais ?: JSONObject.NULL).put("idioma", idioma).toString()

    companion object {
        // Only id is required, because getLong throws when it is missing; a missing or blank
        // idioma becomes "es".
        fun desdeJson(o: JSONObject): Usuario = Usuario(
            id = o.getLong("id"), nombre = o.optString("nombre"), correo = o.optString("correo"),
            rol = o.optString("rol"),
            pais = if (o.isNull("pais")) null else o.optString("pais"),
            idioma = o.optString("idioma", "es").ifBlank { "es" }
        )
    }
}
