/*
 * Builds a survey definition from a JSON root by reading its "cuestionario" object and turning
 * each entry of the "preguntas" array into a Pregunta, with defaults for absent fields. The
 * question list is sorted by orden, and pais comes from the root, not from the inner object. Two
 * private JSONObject extensions read optional numbers and string maps.
 */
package com.syneria.survey.data

import org.json.JSONArray
import org.json.JSONObject

/** Definición del cuestionario leída desde JSON. */
data class Cuestionario(
    val id: Long,
    val nombre: String,
    val version: Int,
    val pais: String,
    val preguntas: List<Pregunta>,
) {
    companion object {
        fun desdeJson(raiz: JSONObject): Cuestionario {
            val c = raiz.getJSONObject("cuestionario")
            val pregsJson: JSONArray = c.getJSONArray("preguntas")
            // A question or option without "codigo" makes getString throw, which aborts the whole
            // parse. Questions without "orden" get 0 and sort first, and sortedBy keeps array
            // order among ties.
            val preguntas = (0 until pregsJson.length()).map { i ->
                val p = pregsJson.getJSONObject(i)
                val opcsJson = p.optJSONArray("opciones")
                // optString gives an empty string when "si_opcion" or "ir_a" is absent, so takeIf
                // turns blank jump fields into null.
                val saltoJson = p.optJSONObject("salto")
                Pregunta(
                    codigo = p.getString("codigo"),
                    orden = p.optInt("orden"),
                    modulo = p.optString("modulo", "comun"),
                    tipo = p.optString("tipo", "seleccion_unica"),
                    obligatoria = p.optBoolean("obligatoria", true),
                    minimo = p.numeroONulo("minimo"),
                    maximo = p.numeroONulo("maximo"),
                    textos = p.optJSONObject("textos").mapa(),
                    saltoSiOpcion = saltoJson?.optString("si_opcion")?.takeIf { it.isNotBlank() },
                    saltoIrA = saltoJson?.optString("ir_a")?.takeIf { it.isNotBlank() },
                    opciones = opcsJson?.let { arr ->
                        (0 until arr.length()).map { j ->
                            val o = arr.getJSONObject(j)
                            Opcion(o.getString("codigo"), etiquetas = o.optJSONObject("etiquetas").mapa())
                        }
                    } ?: emptyList(),
                )
            }.sortedBy { it.orden }
            return Cuestionario(
                id = c.getLong("id"),
                nombre = c.optString("nombre"),
                version = c.optInt("version"),
                pais = raiz.optString("pais"),
                preguntas = preguntas,
            )
        }

        // Un campo ausente, null o no numérico da null, nunca 0.
        private fun JSONObject.numeroONulo(clave: String): Int? =
            if (has(clave) && !isNull(clave)) getString(clave).toDoubleOrNull()?.toInt() else null

        /**
         * A missing object yields an empty map, and non-string values are stored as their
         * optString text.
         */
        private fun JSONObject?.mapa(): Map<String, String> {
            if (this == null) return emptyMap()
            val r = mutableMapOf<String, String>()
            for (k in keys()) r[k] = optString(k)
            return r
        }
    }
}
