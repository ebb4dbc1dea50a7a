package com.syneria.survey

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syneria.survey.data.BaseLocal
import com.syneria.survey.data.Cuestionario
import com.syneria.survey.data.EncuestaLocal
import com.syneria.survey.data.Preferencias
import com.syneria.survey.ui.Estado
import com.syneria.survey.ui.nuevaEncuesta
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf

/** El stand-in del servidor (stubs/), uno por JVM, en un puerto libre de 127.0.0.1. */
object Servidor {
    val url: String by lazy {
        val p = ProcessBuilder("python3", File("stubs/servidor_encuestas.py").absolutePath, "--puerto", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine()
    }
}

const val ANNA = "anna@example.de"
const val CLAVE_ANNA = "clave-anna-1"

fun ctx(): Context = ApplicationProvider.getApplicationContext()

fun prefs() = Preferencias(ctx())

fun base() = BaseLocal(ctx())

/** Sesión guardada por el propio login de la app, como la deja al entrar. */
fun sesionGuardada(correo: String = ANNA, clave: String = CLAVE_ANNA) {
    prefs().servidor = Servidor.url
    assertNull(runBlocking { Estado(ctx()).entrar(correo, clave) })
}

/** Permiso de ubicación concedido y GPS encendido o apagado. */
fun gps(encendido: Boolean) {
    shadowOf(ctx() as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = ctx().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, encendido)
}

/** Un fix de GPS simulado, de ahora mismo. */
fun simularFix(lat: Double = 52.52, lng: Double = 13.405) {
    val lm = ctx().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 8f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

fun sinConexion() {
    val cm = ctx().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setActiveNetworkInfo(null)
}

/** Una encuesta pendiente, hecha y guardada con el código de la app, empezada en [inicio]. */
fun guardarEncuesta(
    inicio: Long, respuestas: Map<String, List<String>> = mapOf("p1" to listOf("si")),
    c: Cuestionario = prefs().cuestionario()!!,
): EncuestaLocal {
    val e = nuevaEncuesta(c, prefs().usuario()!!.id, "tablet-1", inicio, c.preguntas, respuestas, null)
    base().guardar(e)
    return e
}

private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()

fun abrirApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { abiertas += it }

/** Cierra lo abierto en la prueba, para que su composición no siga viva en la siguiente. */
fun cerrarApps() {
    abiertas.forEach { it.close() }
    abiertas.clear()
}

/** Espera (hasta 15 s) a que el texto aparezca en pantalla. */
fun ComposeTestRule.esperarTexto(texto: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(texto, substring).fetchSemanticsNodes().isNotEmpty() }
