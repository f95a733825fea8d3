/*
 * Fetches the credentials a backup includes by delegating to the repository's getAllActive.
 */
package com.dravetro.app.ui.settings

import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.repository.CredentialRepository

/**
 * Loads the current list of active credentials for backup.
 */
internal suspend fun loadActiveCredentials(repo: CredentialRepository): List<Credential> {
    return repo.getAllActive()
}
