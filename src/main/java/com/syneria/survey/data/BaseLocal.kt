/*
 * Keeps surveys in a local SQLite table keyed by uuid until they are delivered. guardar inserts
 * each survey once, and marcarEnviada or marcarError later change its delivery state. Every read
 * goes through consultar and leer, which sort rows newest inicio first and derive an answer count
 * from the payload. Any row whose estado_envio is not "enviada" counts as still to send.
 */
package com.syneria.survey.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/** SQLite local: encola las encuestas que el teléfono aún no ha entregado. */
class BaseLocal(ctx: Context) : SQLiteOpenHelper(ctx, "encuestas.db", null, 2) {

    /**
     * A fresh install gets the version-2 schema, canal column included, directly, so onUpgrade
     * never runs for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE encuestas (
                uuid TEXT PRIMARY KEY,
                usuario_id INTEGER NOT NULL,
                pais TEXT NOT NULL,
                payload TEXT NOT NULL,
                estado_envio TEXT NOT NULL,
                mensaje TEXT,
                inicio INTEGER NOT NULL,
                fin INTEGER NOT NULL,
                latitud REAL,
                longitud REAL,
                precision_gps REAL,
                sincronizada_en TEXT,
                canal TEXT NOT NULL DEFAULT 'app'
            )"""
        )
        // The index matches the per-user filters and the inicio range used in delDia.
        db.execSQL("CREATE INDEX idx_usuario_inicio ON encuestas(usuario_id, inicio)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Going from version 1 adds canal with default 'app', so existing rows read as 'app'.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE encuestas ADD COLUMN canal TEXT NOT NULL DEFAULT 'app'")
        }
    }

    fun guardar(e: EncuestaLocal) {
        val v = ContentValues().apply {
            put("uuid", e.uuid)
            put("usuario_id", e.usuarioId)
            put("pais", e.pais)
            put("payload", e.payload)
            put("estado_envio", e.estadoEnvio)
            put("mensaje", e.mensaje)
            put("inicio", e.inicio)
            put("fin", e.fin)
            put("latitud", e.latitud)
            put("longitud", e.longitud)
            put("precision_gps", e.precision)
            put("sincronizada_en", e.sincronizadaEn)
            put("canal", e.canal)
        }
        // With CONFLICT_IGNORE, saving a uuid that already exists does nothing and keeps the
        // stored row. Later state changes must go through the marcar methods.
        writableDatabase.insertWithOnConflict("encuestas", null, v, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** Pendientes de envío (pendiente/error), de la más reciente a la más antigua. */
    fun porEnviar(usuarioId: Long): List<EncuestaLocal> =
        consultar(
            "usuario_id = ? AND estado_envio != ?",
            arrayOf(usuarioId.toString(), "enviada")
        )

    /** Borra las encuestas cuyo canal no es 'app'. */
    fun borrarNoApp() {
        // Because canal is NOT NULL, every row is either 'app' and kept, or something else and
        // deleted.
        writableDatabase.delete("encuestas", "canal != ?", arrayOf("app"))
    }

    fun todas(usuarioId: Long): List<EncuestaLocal> =
        consultar("usuario_id = ?", arrayOf(usuarioId.toString()))

    /**
     * The range is half-open, [desde, hasta). A row whose inicio equals hasta falls into the next
     * range, so back-to-back ranges never count a row twice.
     */
    fun delDia(usuarioId: Long, desde: Long, hasta: Long): List<EncuestaLocal> =
        consultar(
            "usuario_id = ? AND inicio >= ? AND inicio < ?",
            arrayOf(usuarioId.toString(), desde.toString(), hasta.toString())
        )

    /** Pendientes + con error: lo que todavía no ha entregado completo. */
    fun contarPorEnviar(usuarioId: Long): Int =
        writableDatabase.rawQuery(
            "SELECT COUNT(*) FROM encuestas WHERE usuario_id = ? AND estado_envio != ?",
            arrayOf(usuarioId.toString(), "enviada")
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun marcarEnviada(uuid: String, sincronizadaEn: String) {
        val v = ContentValues().apply {
            put("estado_envio", "enviada")
            // Clears any earlier error text, so a row that was once in error leaves no stale
            // message.
            put("mensaje", null as String?)
            put("sincronizada_en", sincronizadaEn)
        }
        // An unknown uuid updates zero rows and raises no error.
        writableDatabase.update("encuestas", v, "uuid = ?", arrayOf(uuid))
    }

    fun marcarError(uuid: String, mensaje: String) {
        val v = ContentValues().apply {
            // sincronizada_en is left unchanged, and the row stays in porEnviar and
            // contarPorEnviar because its state is not "enviada".
            put("estado_envio", "error")
            put("mensaje", mensaje)
        }
        writableDatabase.update("encuestas", v, "uuid = ?", arrayOf(uuid))
    }

    private fun consultar(where: String, args: Array<String>): List<EncuestaLocal> {
        val out = mutableListOf<EncuestaLocal>()
        // Reads every column, newest inicio first, for all the list queries.
        readableDatabase.query(
            "encuestas", null, where, args, null, null, "inicio DESC"
        ).use { c -> while (c.moveToNext()) out.add(leer(c)) }
        return out
    }

    private fun leer(c: Cursor): EncuestaLocal {
        // Conteo de respuestas leído del JSON.
        val payload = c.getString(c.getColumnIndexOrThrow("payload"))
        // The "respuestas" array length is used first, then "respuestas_total", then 0.
        // Unparseable JSON also gives 0. For example, {"respuestas":[a,b,c]} gives 3 and
        // {"respuestas_total":5} gives 5.
        val total = try {
            val j = JSONObject(payload)
            j.optJSONArray("respuestas")?.length() ?: j.optInt("respuestas_total", 0)
        } catch (e: Exception) {
            0
        }
        // canal falls back to "app" when the column reads as null.
        return EncuestaLocal(
            uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
            usuarioId = c.getLong(c.getColumnIndexOrThrow("usuario_id")),
            pais = c.getString(c.getColumnIndexOrThrow("pais")),
            payload = payload,
            estadoEnvio = c.getString(c.getColumnIndexOrThrow("estado_envio")),
            mensaje = c.getString(c.getColumnIndexOrThrow("mensaje")),
            inicio = c.getLong(c.getColumnIndexOrThrow("inicio")),
            fin = c.getLong(c.getColumnIndexOrThrow("fin")),
            latitud = c.leerDobleONulo("latitud"),
            longitud = c.leerDobleONulo("longitud"),
            precision = c.leerDobleONulo("precision_gps"),
            sincronizadaEn = c.getString(c.getColumnIndexOrThrow("sincronizada_en")),
            respuestas = total,
            canal = c.getString(c.getColumnIndexOrThrow("canal")) ?: "app",
        )
    }

    /**
     * Checks isNull first, so missing coordinates stay null instead of being read as a plain 0.0.
     */
    private fun Cursor.leerDobleONulo(columna: String): Double? {
        val i = getColumnIndexOrThrow(columna)
        return if (isNull(i)) null else getDouble(i)
    }
}
