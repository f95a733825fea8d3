/*
 * Field kinds; fromString matches names case-insensitively and falls back to TEXT for unknown
 * input.
 */
package com.dravetro.app.domain.model

enum class FieldType {
    TEXT,
    CONCEALED,
    DATE,
    BOOLEAN;

    companion object {
        fun fromString(value: String): FieldType {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: TEXT
        }
    }
}
