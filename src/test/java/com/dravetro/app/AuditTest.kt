/*
 * Issue 9's jobs from MainActivity after unlocking: the audit tab scores the stored credentials
 * and lists each finding under its severity, naming the credential; sound credentials give the
 * clean result, and back returns to the vault.
 */
package com.dravetro.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dravetro.app.domain.model.Credential
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so MainActivity and Compose run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AuditTest {

    /**
     * An empty rule: each test launches its own activity through launchMain, and the rule only
     * drives and reads its Compose UI.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit runs this after every test, even a failed one, so the vault is locked between tests.
     */
    @After
    fun lock() = lockVaultOnceOpen()

    @Test
    fun weakPasswordIsListedUnderHighSeverity() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            // Saved straight through the repository after unlocking, before the audit tab opens;
            // the !! fails the test if no repository exists at that point.
            runBlocking { DravetroApp.credentialRepository!!.saveCredential(Credential(title = "Forum", passwordPlaintext = "abc")) }
            compose.click(text(R.string.tab_audit))
            compose.waitForText("Forum")
            compose.waitForText(text(R.string.audit_severity_high))
            compose.waitForText(text(R.string.audit_score))
        }
    }

    @Test
    fun soundPasswordWithTwoFactorGivesTheCleanResult() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            runBlocking {
                DravetroApp.credentialRepository!!.saveCredential(
                    Credential(title = "Bank", passwordPlaintext = "u7#Kq!9vLw2@zR4x", totpSecretPlaintext = "JBFHX9CSUMMI2IFV")
                )
            }
            compose.click(text(R.string.tab_audit))
            compose.waitForText(text(R.string.audit_healthy_title))
            // The exact score text is checked, so a change to its format breaks this test.
            compose.waitForText("100 / 100")
        }
    }

    @Test
    fun backReturnsToTheVault() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_audit))
            compose.waitForText(text(R.string.audit_title))
            compose.onNodeWithContentDescription(text(R.string.action_back)).performClick()
            compose.waitForText(text(R.string.vault_empty))
            // Checks that the audit title is gone from the screen texts, so the audit screen left
            // composition rather than staying under the vault.
            assertFalse(text(R.string.audit_title) in screenTexts(compose))
        }
    }
}
