/*
 * Immutable custom field on a record, given a fresh random UUID id unless one is supplied.
 */
package com.dravetro.app.domain.model

data class CustomField(
    val id: String = java.util.UUID.randomUUID().toString(),
    val label: String,
    val value: String,
    val type: FieldType = FieldType.TEXT,
    val isConcealed: Boolean = false
)
