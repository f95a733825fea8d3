/*
 * Writes a record's custom fields to the JSON text of the customFieldsJson column and reads them
 * back. An empty list is stored as null; null, blank or unreadable text reads as an empty list.
 */
package com.dravetro.app.data.repository

import com.dravetro.app.domain.model.CustomField
import com.dravetro.app.domain.model.FieldType
import org.json.JSONArray
import org.json.JSONObject

object CustomFieldsJsonAdapter {

    fun toJson(fields: List<CustomField>): String? {
        if (fields.isEmpty()) return null
        val array = JSONArray()
        fields.forEach { field ->
            array.put(
                JSONObject()
                    .put("id", field.id)
                    .put("label", field.label)
                    .put("value", field.value)
                    .put("type", field.type.name)
                    .put("isConcealed", field.isConcealed)
            )
        }
        return array.toString()
    }

    fun fromJson(json: String?): List<CustomField> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                CustomField(
                    id = item.optString("id").ifEmpty { java.util.UUID.randomUUID().toString() },
                    label = item.optString("label"),
                    value = item.optString("value"),
                    type = FieldType.fromString(item.optString("type")),
                    isConcealed = item.optBoolean("isConcealed")
                )
            }
        } catch (e: org.json.JSONException) {
            emptyList()
        }
    }
}
