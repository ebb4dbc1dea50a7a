package com.syneria.survey

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app con Robolectric como host Android: abre MainActivity y guarda en
 * target/pantalla.png lo que muestra. No es una prueba (surefire no lo incluye solo):
 * `mvn -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test fun arrancar() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            shadowOf(android.os.Looper.getMainLooper()).idle()
            app.onActivity { a ->
                val vista = a.window.decorView
                val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                vista.draw(Canvas(imagen))
                File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Pantalla guardada en target/pantalla.png")
            }
        }
    }
}
