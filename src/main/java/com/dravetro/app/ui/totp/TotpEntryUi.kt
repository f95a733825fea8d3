/*
 * Immutable account record holding a Base32 secret and a period defaulting to 30 seconds.
 */
package com.dravetro.app.ui.totp

import com.dravetro.app.feature.totp.TotpEngine
import java.util.UUID

/**
 * Omitting id gives each instance a fresh random UUID.
 */
data class TotpEntryUi(
    val id: String = UUID.randomUUID().toString(),
    val accountName: String,
    val secretBase32: String,
    val periodSeconds: Int = TotpEngine.DEFAULT_PERIOD
)
