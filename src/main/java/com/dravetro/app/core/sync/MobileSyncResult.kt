/*
 * Reports a sync outcome: success, activation, optional license key, count, error.
 */
package com.dravetro.app.core.sync

data class MobileSyncResult(
    val success: Boolean,
    val isProActivated: Boolean,
    val transferredLicenseKey: String? = null,
    val syncedCount: Int = 0,
    val errorMessage: String? = null
)
