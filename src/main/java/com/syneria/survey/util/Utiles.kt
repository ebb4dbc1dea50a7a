/*
 * Shared helpers for fixed-pattern date formatting and parsing, the local start of the day, a
 * connectivity check, device identification and opening the location settings screen.
 */
package com.syneria.survey.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Utiles {

    /**
     * Locale.US keeps the digits ASCII whatever the device language. The time is written in the
     * default time zone with no offset.
     */
    fun fechaServidor(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))

    fun hora(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    /** Fecha y hora local en formato "dd/MM/yyyy HH:mm". */
    fun fechaHora(ms: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ms))

    /** Convierte una fecha ISO-8601 (con offset) a hora local "dd/MM HH:mm"; si no se puede leer, la devuelve tal cual. */
    fun horaDesdeIso(iso: String?): String? {
        // Null or blank input gives null. A string that cannot be parsed comes back unchanged.
        if (iso.isNullOrBlank()) return null
        return try {
            // Ej: 2026-09-15T11:00:04-05:00
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            val d = parser.parse(iso) ?: return null
            SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(d)
        } catch (e: Exception) { iso }
    }

    /**
     * Uses the same pattern that horaDesdeIso parses, with XXX writing the local offset.
     */
    fun isoAhora(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())

    /** Inicio del día local en milisegundos. */
    fun inicioDelDia(): Long {
        // Zeroes the time fields of the current moment. For example, 14:37:05.123 becomes
        // 00:00:00.000 of the same local day.
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun hayConexion(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    fun idTablet(ctx: Context): String {
        // From Android O on, the serial is not read, so ANDROID_ID is used. Before O, an empty or
        // UNKNOWN serial also falls back to it, and "desconocida" covers a null ID.
        val serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) null
            else @Suppress("DEPRECATION") Build.SERIAL
        if (!serial.isNullOrBlank() && serial != Build.UNKNOWN) return serial
        return Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "desconocida"
    }

    /** Abre Ajustes de UBICACIÓN del sistema para encender el GPS. */
    fun abrirAjustesUbicacion(ctx: Context) {
        val i = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen. Any
        // failure is swallowed.
        runCatching { ctx.startActivity(i) }
    }

    fun nombreDispositivo(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
