/*
 * Keeps session state in a private SharedPreferences file: the server, the token, the user and the
 * questionnaire as JSON strings, the last sync time and the last location. The user and
 * questionnaire are parsed again on each read, and null is returned when nothing is stored or
 * parsing fails. Every write uses apply(), so memory updates at once and disk later.
 */
package com.syneria.survey.data

import android.content.Context
import android.content.SharedPreferences
import com.syneria.survey.BuildConfig
import org.json.JSONObject

// Preferencias locales: token de sesión, datos del usuario y el último cuestionario descargado.
class Preferencias(ctx: Context) {
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("encuestas_survey", Context.MODE_PRIVATE)

    // Servidor guardado con el setter; sin valor, el de BuildConfig.
    var servidor: String
        get() = prefs.getString("servidor", null) ?: BuildConfig.SERVIDOR_DEFECTO
        set(v) { prefs.edit().putString("servidor", v.trim()).apply() }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    fun usuario(): Usuario? =
        prefs.getString("usuario", null)?.let {
            // Any failure, such as malformed JSON or a missing "id", reads as no stored user.
            try { Usuario.desdeJson(JSONObject(it)) } catch (e: Exception) { null }
        }

    fun guardarUsuario(u: Usuario?) {
        // A null user stores a null string, which clears the saved user.
        prefs.edit().putString("usuario", u?.aJson()).apply()
    }

    fun cuestionario(): Cuestionario? =
        prefs.getString("cuestionario", null)?.let {
            try { Cuestionario.desdeJson(JSONObject(it)) } catch (e: Exception) { null }
        }

    /**
     * Stored without validation; a bad payload only shows when cuestionario() returns null.
     */
    fun guardarCuestionarioJson(json: String) {
        prefs.edit().putString("cuestionario", json).apply()
    }

    var ultimaSincronizacion: Long
        get() = prefs.getLong("ultima_sync", 0)
        set(v) { prefs.edit().putLong("ultima_sync", v).apply() }

    // Última ubicación conocida, con su precisión y la hora en que se guardó.
    fun guardarUltimaUbicacion(lat: Double, lng: Double, precision: Float) {
        // Coordinates are kept as strings because SharedPreferences has no double type, and a
        // float would lose precision.
        prefs.edit()
            .putString("ub_lat", lat.toString())
            .putString("ub_lng", lng.toString())
            .putFloat("ub_prec", precision)
            .putLong("ub_hora", System.currentTimeMillis())
            .apply()
    }

    fun ultimaUbicacion(): UbicacionGuardada? {
        // If either coordinate is missing or not numeric, no location is returned; precision and
        // time default to 0.
        val lat = prefs.getString("ub_lat", null)?.toDoubleOrNull() ?: return null
        val lng = prefs.getString("ub_lng", null)?.toDoubleOrNull() ?: return null
        return UbicacionGuardada(lat, lng, prefs.getFloat("ub_prec", 0f), prefs.getLong("ub_hora", 0))
    }

    fun cerrarSesion() {
        // The server and last location are kept after logout.
        prefs.edit().remove("token").remove("usuario").remove("cuestionario")
            .remove("ultima_sync").apply()
    }
}
