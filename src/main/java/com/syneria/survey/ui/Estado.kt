/*
 * Holds the session and home-screen data as Compose state, seeded from Preferencias at
 * construction and refreshed from BaseLocal and Preferencias by recargar. entrar logs in on the IO
 * dispatcher and checks role and country before it stores the token, the user and the active
 * questionnaire. Only after that does it read usuario back from preferences. enviar and
 * sincronizarAhora make blocking network calls and write each send result into the local base, so
 * callers must run them off the main thread. cerrarSesion clears preferences and resets every
 * state field, and mensajeError turns exceptions into text for display.
 */
package com.syneria.survey.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syneria.survey.BuildConfig
import com.syneria.survey.data.Api
import com.syneria.survey.data.ApiException
import com.syneria.survey.data.BaseLocal
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.Preferencias
import com.syneria.survey.data.Usuario
import com.syneria.survey.util.T
import com.syneria.survey.util.Ubicacion
import com.syneria.survey.util.Utiles
import java.io.IOException
import java.util.Calendar
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Estado de la app: sesión, cuestionario y lo que muestra la pantalla de inicio. */
class Estado(val ctx: Context) {
    val prefs = Preferencias(ctx)
    val base = BaseLocal(ctx)

    var usuario by mutableStateOf(prefs.usuario())
    var cuestionario by mutableStateOf(prefs.cuestionario())
    var sincronizando by mutableStateOf(false)
    var ultimaSync by mutableLongStateOf(prefs.ultimaSincronizacion)
    var porEnviar by mutableIntStateOf(0)
    var encuestasHoy by mutableStateOf(emptyList<EncuestaLocal>())

    init {
        // The language comes from the stored user, or the build default when nobody is logged in,
        // so texts shown before login use it as well.
        T.idioma = usuario?.idioma ?: BuildConfig.IDIOMA
    }

    fun api() = Api(prefs.servidor, prefs.token)

    /** Vuelve a leer de la base y de las preferencias lo que muestra el inicio. */
    fun recargar() {
        val u = usuario ?: return
        val desde = Utiles.inicioDelDia()
        // The end bound is the start of the next day. It is computed with Calendar rather than by
        // adding 24 hours, so days that are 23 or 25 hours long still end at midnight.
        val hasta = Calendar.getInstance().apply { timeInMillis = desde; add(Calendar.DAY_OF_MONTH, 1) }
        encuestasHoy = base.delDia(u.id, desde, hasta.timeInMillis)
        porEnviar = base.contarPorEnviar(u.id)
        ultimaSync = prefs.ultimaSincronizacion
        cuestionario = prefs.cuestionario()
    }

    fun gpsEncendido() = Ubicacion.gpsEncendido(ctx)

    fun idTablet() = Utiles.idTablet(ctx)

    /** Inicia sesión fuera del hilo principal; devuelve null al entrar o el texto del error. */
    suspend fun entrar(correo: String, contrasena: String): String? {
        val servidor = prefs.servidor
        val rechazo = try {
            withContext(Dispatchers.IO) {
                // The first Api has no token. The token that login returns then authorises the
                // calls that follow.
                val token = Api(servidor, null)
                    .login(correo, contrasena, Utiles.nombreDispositivo(), BuildConfig.PAIS).getString("token")
                val api = Api(servidor, token)
                val u = Usuario.desdeJson(api.yo())
                // The checks run in this order, and the first one that fails gives a text key,
                // which is looked up after leaving the IO context. A rejected user leaves nothing
                // stored.
                when {
                    u.rol != "encuestador" -> "solo_encuestadores"
                    u.pais.isNullOrBlank() -> "sin_pais"
                    u.pais != BuildConfig.PAIS -> "pais_distinto"
                    else -> {
                        // Sin cuestionario activo (404) se entra igual; el inicio lo avisa.
                        try {
                            prefs.guardarCuestionarioJson(api.cuestionarioActivo(u.pais).toString())
                        } catch (e: ApiException) {
                            // Only a 404 is tolerated. Any other API error reaches the outer
                            // catch, so the token and user are not saved.
                            if (e.codigo != 404) throw e
                        }
                        prefs.token = token
                        prefs.guardarUsuario(u)
                        null
                    }
                }
            }
        } catch (e: Exception) {
            // Network, API and JSON failures from any step all end up as display text from
            // mensajeError.
            return mensajeError(e)
        }
        if (rechazo != null) return T.get(rechazo)
        // usuario is read back from preferences instead of reusing u, so the state matches what
        // was actually stored.
        usuario = prefs.usuario()
        T.idioma = usuario?.idioma ?: BuildConfig.IDIOMA
        return null
    }

    /** Envía las encuestas en un lote y marca cada una; devuelve (enviadas, con error). */
    fun enviar(encuestas: List<EncuestaLocal>): Pair<Int, Int> {
        if (encuestas.isEmpty()) return 0 to 0
        val lote = JSONArray()
        // Each stored payload is parsed back into a JSONObject, and all of them go out as one
        // array in a single request.
        encuestas.forEach { lote.put(JSONObject(it.payload)) }
        val resultados = api().enviarEncuestas(lote).getJSONArray("resultados")
        var ok = 0
        // Each result is marked by the uuid the server returns, not by its position. With 5
        // results of which 3 are ok the method returns (3, 2). Surveys missing from the response
        // are counted in neither figure.
        for (i in 0 until resultados.length()) {
            val r = resultados.getJSONObject(i)
            if (r.optBoolean("ok")) {
                base.marcarEnviada(r.getString("uuid"), Utiles.isoAhora())
                ok++
            } else {
                base.marcarError(r.getString("uuid"), r.optString("mensaje"))
            }
        }
        return ok to resultados.length() - ok
    }

    /** Sincroniza (bloquea: fuera del hilo principal): envía lo pendiente y renueva el cuestionario. */
    fun sincronizarAhora(): Pair<Int, Int> {
        val u = usuario ?: return 0 to 0
        // Pending surveys are sent first. If that throws, the questionnaire is not refreshed and
        // the sync time is not updated.
        val resultado = enviar(base.porEnviar(u.id))
        prefs.guardarCuestionarioJson(api().cuestionarioActivo(u.pais).toString())
        // The sync time is saved only after both the send and the questionnaire refresh succeed.
        prefs.ultimaSincronizacion = System.currentTimeMillis()
        return resultado
    }

    fun cerrarSesion() {
        // The Api is built before preferences are cleared, so the logout request still carries the
        // current token. It runs on a background thread, and its result is never awaited.
        val api = api()
        thread { api.cerrarSesion() }
        prefs.cerrarSesion()
        usuario = null
        cuestionario = null
        ultimaSync = 0
        porEnviar = 0
        encuestasHoy = emptyList()
        T.idioma = BuildConfig.IDIOMA
    }

    /** Texto de un error: la clave de T que nombra el servidor, su mensaje o "error_red". */
    fun mensajeError(e: Exception): String = when {
        // The server's key is used only when looking it up gives back something other than the key
        // itself.
        e is ApiException && e.clave.isNotBlank() && T.get(e.clave) != e.clave -> T.get(e.clave)
        // The message and the field errors are joined one per line with duplicates removed. A
        // message "Invalid" with field errors "Invalid" and "Email required" gives two lines.
        e is ApiException -> (listOf(e.message.orEmpty()) + e.errores.values).distinct().joinToString("\n")
        e is IOException -> T.get("error_red")
        else -> e.message ?: e.toString()
    }
}
