/*
 * Issue 9's jobs from MainActivity after unlocking: the audit tab scores the stored credentials
 * and lists each finding under its severity, naming the credential.
 */
package com.dravetro.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.dravetro.app.domain.model.Credential
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuditTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() = DravetroApp.lockVault()

    @Test
    fun weakPasswordIsListedUnderHighSeverity() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            runBlocking { DravetroApp.credentialRepository!!.saveCredential(Credential(title = "Forum", passwordPlaintext = "abc")) }
            compose.click(text(R.string.tab_audit))
            compose.waitForText("Forum")
            compose.waitForText(text(R.string.audit_severity_high))
            compose.waitForText(text(R.string.audit_score))
        }
    }
}
