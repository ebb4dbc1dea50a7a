/*
 * Holds the three send-state strings as compile-time constants.
 */
package com.syneria.survey.data

object EstadoEnvio {
    const val PENDIENTE = "pendiente"
    const val ENVIADA = "enviada"
    const val ERROR = "error"
}
