package com.dravetro.app.core.sync

import android.net.Uri
import org.json.JSONException
import org.json.JSONObject

data class QrSyncPayload(
    val version: Int = 1,
    val sessionId: String,
    val deviceName: String,
    val ips: List<String>,
    val port: Int,
    val ephemeralPublicKey: String,
    val token: String,
    val mode: String? = null,
    val btUuid: String? = null
) {
    companion object {
        /**
         * This only checks the prefix and, for JSON, whether a known key name appears anywhere in
         * the text, so true does not guarantee that parse will succeed.
         */
        fun isSyncPayload(input: String): Boolean {
            val trimmed = input.trim()
            return trimmed.startsWith("dravetro://sync", ignoreCase = true) ||
                   (trimmed.startsWith("{") && (trimmed.contains("\"sid\"") || trimmed.contains("\"SessionId\"") || 
                    trimmed.contains("\"epk\"") || trimmed.contains("\"EphemeralPublicKey\"") ||
                    trimmed.contains("\"port\"") || trimmed.contains("\"Port\"")))
        }

        /**
         * Besides JSONException, this also throws IllegalArgumentException for text that has
         * neither accepted prefix.
         */
        @Throws(JSONException::class)
        fun parse(input: String): QrSyncPayload {
            val trimmed = input.trim()
            return when {
                trimmed.startsWith("dravetro://sync", ignoreCase = true) -> fromUri(trimmed)
                trimmed.startsWith("{") -> fromJson(trimmed)
                else -> throw IllegalArgumentException("Format de payload QR non reconnu: $trimmed")
            }
        }

        @Throws(JSONException::class)
        fun fromJson(jsonString: String): QrSyncPayload {
            val obj = JSONObject(jsonString)
            // Gérer à la fois les clés JSON courtes ("sid", "v") et longues ("SessionId", "Version")
            val version = if (obj.has("v")) obj.getInt("v") else obj.optInt("Version", 1)
            // When both spellings are present, the short key wins; when neither is present,
            // getString throws JSONException.
            val sessionId = if (obj.has("sid")) obj.getString("sid") else obj.getString("SessionId")
            // The device name falls back to "" when both keys are absent.
            val deviceName = if (obj.has("dev")) obj.optString("dev", "") else obj.optString("DeviceName", "")
            val port = if (obj.has("port")) obj.getInt("port") else obj.getInt("Port")
            val epk = if (obj.has("epk")) obj.getString("epk") else obj.getString("EphemeralPublicKey")
            val token = if (obj.has("token")) obj.getString("token") else obj.getString("Token")
            
            // An explicit JSON null yields Kotlin null rather than a string.
            val mode = if (obj.has("mode") && !obj.isNull("mode")) obj.getString("mode") else null
            val btUuid = if (obj.has("btUuid") && !obj.isNull("btUuid")) obj.getString("btUuid") else null

            val ipsList = mutableListOf<String>()
            // Clé JSON courte "ips" ou longue "Ips"
            val ipsArray = if (obj.has("ips")) obj.optJSONArray("ips") else obj.optJSONArray("Ips")
            ipsArray?.let {
                for (i in 0 until it.length()) {
                    val ipValue = it.getString(i)
                    if (ipValue.isNotBlank()) {
                        ipsList.add(ipValue.trim())
                    }
                }
            }

            return QrSyncPayload(
                version = version,
                sessionId = sessionId,
                deviceName = deviceName,
                ips = ipsList,
                port = port,
                ephemeralPublicKey = epk,
                token = token,
                mode = mode,
                btUuid = btUuid
            )
        }

        fun fromUri(uriString: String): QrSyncPayload {
            val uri = Uri.parse(uriString)
            // A missing or non-numeric v, such as "v=x", falls back to version 1.
            val version = uri.getQueryParameter("v")?.toIntOrNull() ?: 1
            val sessionId = uri.getQueryParameter("sid") ?: throw IllegalArgumentException("Paramètre sid manquant dans le code QR.")
            val deviceName = uri.getQueryParameter("dev") ?: ""
            val ipsParam = uri.getQueryParameter("ips") ?: ""
            // For example, "a, ,b" becomes ["a","b"], and a missing ips parameter gives an empty
            // list.
            val ipsList = ipsParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            
            // A present but non-numeric port, such as "port=abc", fails the same way as a missing
            // one.
            val port = uri.getQueryParameter("port")?.toIntOrNull() ?: throw IllegalArgumentException("Paramètre port manquant ou invalide dans le code QR.")
            val epk = uri.getQueryParameter("epk") ?: throw IllegalArgumentException("Paramètre epk manquant dans le code QR.")
            val token = uri.getQueryParameter("token") ?: throw IllegalArgumentException("Paramètre token manquant dans le code QR.")

            // Optional parameters stay null when absent, matching the JSON path's handling.
            val mode = uri.getQueryParameter("mode")
            val btUuid = uri.getQueryParameter("btUuid")

            return QrSyncPayload(
                version = version,
                sessionId = sessionId,
                deviceName = deviceName,
                ips = ipsList,
                port = port,
                ephemeralPublicKey = epk,
                token = token,
                mode = mode,
                btUuid = btUuid
            )
        }
    }
}
