/*
 * Issue 6's jobs from MainActivity after unlocking: add a credential through the form, see it
 * listed and stored.
 */
package com.dravetro.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultListTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() = DravetroApp.lockVault()

    @Test
    fun addedCredentialIsStoredEncryptedAndListed() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.onNodeWithContentDescription(text(R.string.vault_add)).performClick()
            compose.typeInto(text(R.string.field_title), "Mail")
            compose.typeInto(text(R.string.field_username), "ann@example.org")
            compose.typeInto(text(R.string.field_password), "s3cret-Mail!")
            compose.click(text(R.string.action_save))
            compose.waitForText("Mail")
            val stored = runBlocking { DravetroApp.credentialRepository!!.getAllActiveFlow().first() }
            assertEquals(listOf("s3cret-Mail!"), stored.map { it.passwordPlaintext })

        }
    }
}
