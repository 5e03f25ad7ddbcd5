package com.zalrovio.app

/** Clave interna de conversación de un grupo, distinta al destino de un contacto de 1-a-1. */
internal fun groupConvKey(groupId: String) = "group:$groupId"

// Dirección por defecto del servidor relay de AESO
private const val DEFAULT_SERVER_ADDRESS = "aeso-relay.example:8765"

// Antigüedad máxima de un mensaje para que se acepte al procesarlo.
private const val MESSAGE_MAX_AGE_MS = 50L * 24 * 60 * 60 * 1000  // 50 días
