/*
 * Sends JSON requests to the REST server using HttpURLConnection and org.json, opening one
 * connection per call. Each public method builds a path and an optional body, then hands them to
 * pedir. pedir joins the base address, adds the bearer token when there is one, writes the body
 * and parses the reply. A non-2xx reply becomes an ApiException that carries the message, the
 * "codigo" key and the first message for each field.
 */
package com.syneria.survey.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP de la API REST.
 * Sin librerías externas: HttpURLConnection + org.json.
 */
class Api(private val servidor: String, private val token: String?) {

    /** POST /api/login — email + password (+ pais opcional). */
    fun login(correo: String, contrasena: String, dispositivo: String, pais: String): JSONObject {
        // The "pais" key is only added when a non-blank country is given, so a blank value leaves
        // it out of the body.
        val body = JSONObject().put("email", correo).put("password", contrasena)
            .put("device_name", dispositivo)
        if (pais.isNotBlank()) body.put("pais", pais)
        return pedir("POST", "/api/login", body)
    }

    /** GET /api/me */
    fun yo(): JSONObject = pedir("GET", "/api/me")

    /** GET /api/cuestionario/activo?pais= — versión vigente del cuestionario. */
    fun cuestionarioActivo(pais: String?): JSONObject =
        pedir(
            "GET",
            "/api/cuestionario/activo" +
                if (!pais.isNullOrBlank()) "?pais=" + URLEncoder.encode(pais, "UTF-8") else ""
        )

    /** POST /api/encuestas — envío en lote. */
    fun enviarEncuestas(encuestas: JSONArray): JSONObject =
        pedir("POST", "/api/encuestas", JSONObject().put("encuestas", encuestas))

    /** Cierre remoto de la sesión; los errores se ignoran. */
    fun cerrarSesion() {
        // Network errors and ApiException are both swallowed, so logout never throws to its
        // caller.
        try { pedir("POST", "/api/logout") } catch (e: Exception) { }
    }

    private fun pedir(metodo: String, ruta: String, cuerpo: JSONObject? = null): JSONObject {
        val url = servidor.trim().trimEnd('/') + ruta
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = metodo
        // The timeouts are in milliseconds: 15 s to connect and 45 s to read.
        con.connectTimeout = 15000
        con.readTimeout = 45000
        con.setRequestProperty("Accept", "application/json")
        // With a null token the request is sent without an Authorization header.
        token?.let { con.setRequestProperty("Authorization", "Bearer $it") }
        if (cuerpo != null) {
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (cuerpo != null) {
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                con.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            }
            val codigo = con.responseCode
            val stream = if (codigo in 200..299) con.inputStream else con.errorStream
            // errorStream can be null, and a missing stream is read as an empty string.
            val texto = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = try {
                // A blank reply becomes an empty object. A non-JSON reply is kept as "message",
                // cut to 200 characters, so the error path still has some text.
                if (texto.isBlank()) JSONObject() else JSONObject(texto)
            } catch (e: Exception) {
                JSONObject().put("message", texto.take(200))
            }
            if (codigo !in 200..299) {
                // Prefers "mensaje", then "message", and finally falls back to "Error <code>".
                val mensaje = json.optString("mensaje").ifBlank { json.optString("message") }
                val errores = linkedMapOf<String, String>()
                json.optJSONObject("errors")?.let { errs ->
                    for (k in errs.keys()) {
                        // Only the first message per field is kept, in the server's key order, so
                        // {"email":["A","B"]} gives email→"A".
                        errs.optJSONArray(k)?.optString(0)?.let { errores[k] = it }
                    }
                }
                throw ApiException(
                    codigo,
                    mensaje.ifBlank { "Error $codigo" },
                    json.optString("codigo"),
                    errores
                )
            }
            return json
        } finally {
            // Runs even when ApiException is thrown, so every connection is released.
            con.disconnect()
        }
    }
}
