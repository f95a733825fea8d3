package com.dravetro.app.ui.audit

import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.repository.CredentialRepository

/**
 * يحمّل بيانات الاعتماد النشطة من المستودع.
 */
internal suspend fun loadLiveCredentials(repository: CredentialRepository): List<Credential> =
    repository.getAllActive()
