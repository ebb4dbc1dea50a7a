/*
 * Turns the system location providers into one fix to attach to a survey response. ultimaConocida
 * reads each provider's cached fix, escuchar passes on live fixes that improve on the best so far,
 * and elegir ranks a current fix, the system cache and a stored location by age. Ages come from
 * edadMs, which measures time since boot, so changes to the wall clock do not affect them.
 */
package com.syneria.survey.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.syneria.survey.data.UbicacionGuardada

/**
 * Ubicación a partir de los proveedores del sistema (gps, red y pasivo).
 *
 *  - Consulta el último conocido de cada proveedor y escucha actualizaciones continuas.
 *  - Acepta ubicación de red aunque tenga unos metros de error (no exige gps sí o sí).
 *  - Marca la fuente (gps/red/ultima_conocida) y la antigüedad en segundos.
 */
object Ubicacion {

    // Proveedores del sistema que se consultan, en este orden.
    private val PROVEEDORES = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
    )

    /**
     * Either fine or coarse permission counts as granted.
     */
    fun tienePermiso(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    /** Antigüedad de una Location según el reloj desde el arranque (no usa location.time). */
    fun edadMs(loc: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000

    /** Cache del sistema: GPS + red + pasivo; entre las que no superan [edadMaxMs] gana la más precisa. */
    fun ultimaConocida(ctx: Context, edadMaxMs: Long): Location? {
        if (!tienePermiso(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A provider that throws or returns null is skipped. Fixes with a negative age, or older
        // than edadMaxMs, are dropped, and the one with the lowest accuracy value wins. For
        // example, gps at 40 m and 30 s old and network at 15 m and 10 s old, with edadMaxMs
        // 60000, gives the network fix.
        return PROVEEDORES.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { edadMs(it) in 0..edadMaxMs }
            .minByOrNull { it.accuracy }
    }

    /**
     * Escucha continua. Registra en cada proveedor activo (y siempre en el pasivo). Llama
     * [alRecibir] con cada fix que iguale o mejore la precisión del mejor visto, o cuando ese
     * mejor tiene más de 2 minutos; devuelve la función para liberar los listeners.
     */
    fun escuchar(ctx: Context, intervaloMs: Long = 2000, alRecibir: (Location) -> Unit): (() -> Unit) {
        if (!tienePermiso(ctx)) return {}
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // All listeners from this call share mejor, and every callback runs on the main looper.
        var mejor: Location? = null
        val listeners = mutableListOf<LocationListener>()
        // Disabled providers are skipped, except the passive one, which is registered even when
        // the query is false or throws.
        PROVEEDORES
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) ||
                it == LocationManager.PASSIVE_PROVIDER }
            .forEach { prov ->
                val l = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        // Example: the best so far is 20 m. A 25 m fix is ignored while that best
                        // is at most 120000 ms old, and is accepted once the best is older, so a
                        // stale but accurate fix cannot block newer ones.
                        if (mejor == null || loc.accuracy <= mejor!!.accuracy || edadMs(mejor!!) > 120_000) {
                            mejor = loc
                            alRecibir(loc)
                        }
                    }
                    @Deprecated("API antigua")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }
                // The listener is kept before it is registered, so the stop function also removes
                // it if requestLocationUpdates failed.
                listeners += l
                runCatching {
                    // A minimum distance of 0 leaves only intervaloMs to pace updates. A provider
                    // that fails is ignored and the others still register.
                    lm.requestLocationUpdates(prov, intervaloMs, 0f, l, Looper.getMainLooper())
                }
            }
        // The caller must invoke this to release all listeners. Each removal is wrapped so that
        // one failure does not stop the rest.
        return {
            listeners.forEach { runCatching { lm.removeUpdates(it) } }
        }
    }

    /** ¿Está el GPS encendido? */
    fun gpsEncendido(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
    }

    /** Etiqueta del proveedor: "gps" o, para cualquier otro, "red". */
    fun fuenteDe(loc: Location): String = when (loc.provider) {
        // The passive provider and any other provider get the same label as network.
        LocationManager.GPS_PROVIDER -> "gps"
        LocationManager.NETWORK_PROVIDER -> "red"
        else -> "red"
    }

    /**
     * Elige la ubicación para guardar en la respuesta: la actual si tiene ≤ 10 min, si no la
     * última conocida del sistema (≤ 24 h) y, como último recurso, la última ubicación
     * guardada (< 7 días). Devuelve lat/lng/precisión/edad/fuente o null si no hay nada utilizable.
     */
    fun elegir(
        ctx: Context, actual: Location?, guardada: UbicacionGuardada?, pais: String?
    ): Elegida? {
        // A current fix up to 600000 ms old is used as is. An older one falls through to the
        // cache.
        actual?.let { loc ->
            val edad = edadMs(loc)
            if (edad <= 600_000) {  // ≤10 min: sirve y ya
                return Elegida(loc.latitude, loc.longitude, loc.accuracy.toDouble(), edad / 1000, fuenteDe(loc))
            }
        }
        // Fallback: getLastKnownLocation (puede ser null).
        ultimaConocida(ctx, edadMaxMs = 24L * 60 * 60 * 1000)?.let { loc ->
            return Elegida(loc.latitude, loc.longitude, loc.accuracy.toDouble(), edadMs(loc) / 1000, "ultima_conocida")
        }
        // Age here uses the wall clock against hora. A future hora gives a negative age and is
        // rejected, as is anything over 604800 s.
        guardada?.let { u ->
            val edadSeg = (System.currentTimeMillis() - u.hora) / 1000
            if (edadSeg in 0..(7L * 24 * 3600)) {  // última vez < 7 días
                return Elegida(u.latitud, u.longitud, u.precision.toDouble(), edadSeg, "ultima_conocida")
            }
        }
        // pais plays no part in this choice.
        return null
    }

    /** Ubicación elegida para adjuntar a una respuesta. */
    data class Elegida(
        val latitud: Double,
        val longitud: Double,
        val precision: Double,
        val edadSeg: Long,
        val fuente: String,   // "gps" | "red" | "ultima_conocida"
    )

}
