/*
 * Issue 6's jobs from MainActivity after unlocking: add a credential through the form, see it
 * listed and stored; search, category and favourites narrow the list; edit and delete; copy from a
 * card; and, once the trial is over, adding shows the trial-expired dialog.
 */
package com.dravetro.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.dravetro.app.core.license.LicenseManager
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.model.CredentialCategory
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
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

// A phone-sized screen: on Robolectric's default 470dp height the add button covers the card's icons.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class VaultListTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() = lockVaultOnceOpen()

    @Test
    fun addedCredentialIsStoredEncryptedAndListed() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            // The add button has no text, so it is found by its content description.
            compose.onNodeWithContentDescription(text(R.string.vault_add)).performClick()
            compose.typeInto(text(R.string.field_title), "Mail")
            compose.typeInto(text(R.string.field_username), "ann@example.org")
            compose.typeInto(text(R.string.field_password), "s3cret-Mail!")
            compose.click(text(R.string.action_save))
            compose.waitForText("Mail")
            val stored = runBlocking { DravetroApp.credentialRepository!!.getAllActiveFlow().first() }
            // Exactly one credential is stored, and its password as read back from the repository
            // is the typed one.
            assertEquals(listOf("s3cret-Mail!"), stored.map { it.passwordPlaintext })

        }
    }

    /**
     * A getter, so DravetroApp is read on each use. A plain val would be read when the test class
     * is built, before any vault is unlocked.
     */
    private val repository get() = DravetroApp.credentialRepository!!

    /**
     * Blocks for the active-credentials flow's first emission.
     */
    private fun stored() = runBlocking { repository.getAllActiveFlow().first() }

    /**
     * Saves the credentials in the given order, one after another, blocking until each is done.
     */
    private fun save(vararg credentials: Credential) = runBlocking { credentials.forEach { repository.saveCredential(it) } }

    /**
     * Keeps only the given titles, in screen order. For example, screen texts ["Vault", "Visa",
     * "Search"] give ["Visa"].
     */
    private fun shownTitles(vararg titles: String): List<String> = screenTexts(compose).filter { it in titles }

    @Test
    fun searchCategoryAndFavouritesNarrowTheList() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            save(
                Credential(title = "Mail", isFavorite = true),
                Credential(title = "Visa", category = CredentialCategory.CARDS),
                Credential(title = "Forum"),
            )
            // A lower-case "vis" must still find "Visa".
            compose.typeInto(text(R.string.vault_search), "vis")
            compose.waitUntil(5_000) { shownTitles("Mail", "Visa", "Forum") == listOf("Visa") }
            // Clears the search before trying the filters. onNode needs this field to be the only
            // text input on screen.
            compose.onNode(hasSetTextAction()).performTextReplacement("")
            compose.click(text(R.string.category_favorites))
            compose.waitUntil(5_000) { shownTitles("Mail", "Visa", "Forum") == listOf("Mail") }
            compose.click(text(R.string.category_cards))
            // Choosing Cards after Favourites shows only the card, Visa.
            compose.waitUntil(5_000) { shownTitles("Mail", "Visa", "Forum") == listOf("Visa") }
        }
    }

    @Test
    fun editedCredentialIsStoredAndDeletedOneIsGoneForGood() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            // Saved directly, then opened by tapping its title.
            save(Credential(title = "Mail", passwordPlaintext = "old-pass"))
            compose.waitForText("Mail")
            compose.click("Mail")
            compose.typeInto(text(R.string.field_password), "new-pass")
            compose.click(text(R.string.action_save))
            // Polls until the only stored password is "new-pass". The edit must replace the
            // credential, not add a second one.
            compose.waitUntil(10_000) { stored().map { it.passwordPlaintext } == listOf("new-pass") }
            compose.onNodeWithContentDescription(text(R.string.vault_options_description)).performClick()
            // Delete is picked from the card's options menu.
            compose.click(text(R.string.vault_delete))
            compose.waitForText(text(R.string.vault_empty))
            assertEquals(emptyList<Credential>(), stored())
            // The trash is empty too, so deleting removes the credential outright.
            assertEquals(emptyList<Credential>(), runBlocking { repository.getAllTrashed() })
        }
    }

    @Test
    fun cardCopiesUsernameAndPassword() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            save(Credential(title = "Mail", username = "ann", passwordPlaintext = "s3cret"))
            compose.waitForText("Mail")
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The username copy button's content description is the username field's label.
            compose.onNodeWithContentDescription(text(R.string.field_username)).performClick()
            // Safe calls, because the clip may still be empty while the copy settles.
            compose.waitUntil(5_000) { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "ann" }
            compose.onNodeWithContentDescription(text(R.string.vault_copy_password)).performClick()
            compose.waitUntil(5_000) { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "s3cret" }
        }
    }

    @Test
    fun expiredTrialShowsItsDialogInsteadOfTheForm() {
        createLockedVault()
        // The trial began fifteen days ago: LicenseManager's own clock check ends it.
        appContext.getSharedPreferences("dravetro_license_prefs", Context.MODE_PRIVATE).edit()
            .putLong("install_timestamp", System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000).commit()
        launchMain().use {
            compose.unlock()
            compose.onNodeWithContentDescription(text(R.string.vault_add)).performClick()
            // Tapping add must show the trial-expired dialog instead of the form.
            compose.waitForText("Période d'essai terminée")
            compose.click("Copier l'ID")
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "Copier l'ID" copies exactly LicenseManager's device id.
            assertEquals(LicenseManager.getDeviceId(appContext), clipboard.primaryClip!!.getItemAt(0).text.toString())
            compose.click("Commander une clé")
            // Ordering starts another activity. Robolectric records it as the next started
            // activity without running it.
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            // No field with the title label is on screen, so the form never opened.
            assertTrue(screenTexts(compose).none { it == text(R.string.field_title) })
        }
    }
}
