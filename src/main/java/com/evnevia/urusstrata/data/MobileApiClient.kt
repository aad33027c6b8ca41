package com.evnevia.urusstrata.data

import org.json.JSONObject

// Missing, null or blank values all map to null.
private fun JSONObject.optNullableString(key: String): String? {
    // Without isNull, optString would return the literal text "null" for JSON null.
    return if (has(key) && !isNull(key)) optString(key).ifBlank { null } else null
}
