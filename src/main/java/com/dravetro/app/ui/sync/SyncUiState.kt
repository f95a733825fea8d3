/*
 * Sealed set of sync screen states: idle, syncing, success with a count, or error.
 */
package com.dravetro.app.ui.sync

sealed interface SyncUiState {
    object Idle : SyncUiState
    object Syncing : SyncUiState
    /**
     * licenseKey defaults to null when omitted.
     */
    data class Success(val count: Int, val isPro: Boolean, val licenseKey: String? = null) : SyncUiState
    data class Error(val message: String) : SyncUiState
}
