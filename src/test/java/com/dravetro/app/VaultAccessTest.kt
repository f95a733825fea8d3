/*
 * Issue 5's and 20's jobs, each from MainActivity: onboarding checks the password and creates the
 * vault (with a backup reminder when the words were not marked saved), the lock screen unlocks it
 * (and refuses a wrong password), the recovery dialog resets the master password from the 24
 * words, the panic PIN opens the empty decoy vault, and the lock button and auto-lock bring back
 * the lock screen, also right after onboarding.
 */
package com.dravetro.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.dravetro.app.core.security.AutoLockManager.AutoLockTimeout
import com.dravetro.app.core.security.DecoyVaultManager
import com.dravetro.app.core.security.VaultKeyManager
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.ui.vault.VaultViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Matched as a literal French string, while the other texts come from resource ids.
 */
private const val BACKUP_REMINDER = "Sauvegardez votre phrase de récupération"

@RunWith(RobolectricTestRunner::class)
class VaultAccessTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() {
        // Locks whatever vault the test left open. The later steps then reset shared state.
        lockVaultOnceOpen()
        // The decoy flag lives on DecoyVaultManager, not on the activity. Left on after the
        // panic-PIN or reload tests, it would put later tests in decoy mode.
        DecoyVaultManager.setDecoyActive(false)
        // The auto-lock test switches the timeout to immediate through settings. This restores one
        // minute, which that test's 61-second advance depends on.
        DravetroApp.autoLockManager.timeout = AutoLockTimeout.AFTER_1_MIN
    }

    @Test
    fun onboardingChecksThePasswordThenCreatesTheVaultWithTheShownWords() {
        launchMain().use {
            // No vault exists before launch here, so the app opens on onboarding's language
            // choice.
            compose.click("English")
            compose.waitForText(text(R.string.onboarding_master_password))
            // A five-character password, expected to trip the minimum-length error.
            compose.typeInto(text(R.string.onboarding_master_password), "abc12")
            compose.typeInto(text(R.string.onboarding_confirm_password), "abc12")
            compose.click(text(R.string.onboarding_next))
            // The error is read right after the click, with no wait.
            assertTrue(screenTexts(compose).contains(text(R.string.onboarding_error_min_length)))
            compose.typeInto(text(R.string.onboarding_master_password), TEST_PASSWORD)
            compose.typeInto(text(R.string.onboarding_confirm_password), "something else")
            compose.click(text(R.string.onboarding_next))
            assertTrue(screenTexts(compose).contains(text(R.string.onboarding_error_mismatch)))

            // wordsSaved = true ticks the saved-words box, so no backup reminder should follow.
            val shownWords = finishOnboarding(wordsSaved = true)
            assertTrue(VaultKeyManager.isVaultInitialized(appContext))
            assertTrue(DravetroApp.sessionManager.isUnlocked())
            // The words read off the screen must equal the mnemonic stored for the vault, read
            // back with the session's master key.
            assertEquals(shownWords, VaultKeyManager.getRecoveryMnemonic(appContext, DravetroApp.sessionManager.getMasterEncryptionKey()))
            assertFalse(screenTexts(compose).contains(BACKUP_REMINDER))
            lockVaultOnceOpen()
            compose.waitForText(text(R.string.lock_title))
        }
    }

    @Test
    fun unsavedWordsLeaveABackupReminderUntilItIsDismissed() {
        launchMain().use {
            compose.click("English")
            // Leaving the box unticked should bring up the reminder on the vault screen.
            finishOnboarding(wordsSaved = false)
            compose.waitForText(BACKUP_REMINDER)
            compose.click("Plus tard")
            // Locking with the "Verrouiller" icon and unlocking again shows whether dismissing
            // with "Plus tard" lasts past a lock.
            compose.onNodeWithContentDescription("Verrouiller").performClick()
            compose.unlock()
            compose.waitForText(text(R.string.vault_title))
            assertFalse(screenTexts(compose).contains(BACKUP_REMINDER))
        }
    }

    /** Steps 1 to 3 with a valid password; declining the autofill offer ends on the vault. Returns the shown words. */
    private fun finishOnboarding(wordsSaved: Boolean): List<String> {
        compose.typeInto(text(R.string.onboarding_master_password), TEST_PASSWORD)
        compose.typeInto(text(R.string.onboarding_confirm_password), TEST_PASSWORD)
        compose.click(text(R.string.onboarding_next))
        // Word lines look like "7. word". The regex keeps texts starting with digits, a dot and a
        // space. substringAfter then keeps what follows the first ". ", so "12. river" becomes
        // "river".
        val shownWords = screenTexts(compose).filter { Regex("^\\d+\\. ").containsMatchIn(it) }
            .map { it.substringAfter(". ") }
        // Exactly 24 numbered words must be shown.
        assertEquals(24, shownWords.size)
        // Scrolled into view first, since the box may sit below the word list.
        if (wordsSaved) compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.onboarding_next)).performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.click(text(R.string.onboarding_finish))
        // Waits for the autofill offer's Cancel button before pressing it.
        compose.waitForText(text(R.string.action_cancel))
        compose.click(text(R.string.action_cancel))
        compose.waitForText(text(R.string.vault_title))
        return shownWords
    }

    @Test
    fun lockScreenRefusesAWrongPasswordAndOpensWithTheRightOne() {
        // Unlike the onboarding tests, the vault exists before launch, so the lock screen comes
        // up.
        createLockedVault()
        launchMain().use {
            compose.waitForText(text(R.string.lock_title))
            compose.typeInto(text(R.string.lock_master_password_hint), "not the password")
            compose.click(text(R.string.lock_unlock_button))
            compose.waitForText(text(R.string.lock_wrong_password))
            // The wrong password leaves the session locked, not just showing the error.
            assertFalse(DravetroApp.sessionManager.isUnlocked())

            compose.unlock()
            compose.waitForText(text(R.string.vault_title))
            // Unlocking makes the credential repository available.
            assertNotNull(DravetroApp.credentialRepository)
        }
    }

    @Test
    fun recoveryDialogChecksItsInputAndResetsThePasswordFromTheWords() {
        // createLockedVault returns the 24 recovery words, which the dialog takes back below.
        val words = createLockedVault()
        launchMain().use {
            compose.click(text(R.string.lock_forgot_password))
            // Only 23 words. The error is the word-count string formatted with 23.
            compose.typeInto(text(R.string.recovery_words_label), words.take(23).joinToString(" "))
            compose.typeInto(text(R.string.recovery_new_password_label), "New-Password-7")
            compose.typeInto(text(R.string.recovery_confirm_password_label), "New-Password-7")
            compose.click(text(R.string.recovery_action_reset))
            assertTrue(screenTexts(compose).contains(text(R.string.recovery_error_words_count, 23)))

            compose.typeInto(text(R.string.recovery_words_label), words.joinToString(" "))
            // With all 24 words but a different confirmation, the same mismatch string as
            // onboarding must appear.
            compose.typeInto(text(R.string.recovery_confirm_password_label), "Other-Password-7")
            compose.click(text(R.string.recovery_action_reset))
            assertTrue(screenTexts(compose).contains(text(R.string.onboarding_error_mismatch)))

            compose.typeInto(text(R.string.recovery_confirm_password_label), "New-Password-7")
            compose.click(text(R.string.recovery_action_reset))
            // A successful reset also unlocks the session; this polls for that for up to 10 s.
            compose.waitUntil(10_000) { DravetroApp.sessionManager.isUnlocked() }
        }
        // Locked after the scenario closes, so the key checks below start from a locked vault.
        lockVaultOnceOpen()
        // The old password must now fail (null) and the new one must open the vault.
        assertNull(VaultKeyManager.unlockWithPassword(appContext, TEST_PASSWORD.toCharArray()))
        assertNotNull(VaultKeyManager.unlockWithPassword(appContext, "New-Password-7".toCharArray()))
    }

    @Test
    fun panicPinOpensTheEmptyDecoyVault() {
        createLockedVault()
        // Set before launch. The PIN is typed into the master-password field.
        DecoyVaultManager.setPanicPin(appContext, "4711")
        launchMain().use {
            compose.typeInto(text(R.string.lock_master_password_hint), "4711")
            compose.click(text(R.string.lock_unlock_button))
            compose.waitForText(text(R.string.vault_title))
            assertTrue(DecoyVaultManager.isDecoyActive())
            // The decoy is active while the real session stays locked.
            assertFalse(DravetroApp.sessionManager.isUnlocked())
        }
    }

    /** The list loaded again for the decoy stops following the real credentials. */
    @Test
    fun reloadingTheListForTheDecoyStopsTheRealOne() {
        createLockedVault()
        // Unlocked directly, without the UI, so credentialRepository exists for the save below.
        VaultKeyManager.unlockWithPassword(appContext, TEST_PASSWORD.toCharArray())
        val model = VaultViewModel()
        // The decoy flag is set before loadItems, so this reload is the decoy one.
        DecoyVaultManager.setDecoyActive(true)
        model.loadItems()
        // A real credential saved after the reload. If the real list were still being followed,
        // "Real" would show up in items.
        runBlocking { DravetroApp.credentialRepository!!.saveCredential(Credential(title = "Real", username = "u", passwordPlaintext = "p")) }
        // Idles the main looper 100 times with 20 ms sleeps, about 2 s in all, so background
        // emissions can reach the model.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Only the two decoy ids; nothing from the real save.
        assertEquals(listOf("decoy-1", "decoy-2"), model.items.value.map { it.id })
    }

    @Test
    fun lockButtonLeavesOnlyTheLockScreen() {
        createLockedVault()
        launchMain().use { scenario ->
            compose.unlock()
            // "Verrouiller" is the lock icon's literal content description.
            compose.onNodeWithContentDescription("Verrouiller").performClick()
            compose.waitForText(text(R.string.lock_title))
            assertFalse(DravetroApp.sessionManager.isUnlocked())
            scenario.onActivity {
                (it as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing)
            }
        }
    }

    /** Instrumenting the auto-lock package lets Robolectric's clock drive its System.currentTimeMillis. */
    @Test
    @Config(instrumentedPackages = ["com.dravetro.app.core.security"])
    fun autoLockLocksAfterTheTimeoutAndOnGoingToTheBackground() {
        createLockedVault()
        launchMain().use { scenario ->
            compose.unlock()
            // STARTED pauses the activity, as going to the background would.
            scenario.moveToState(Lifecycle.State.STARTED)
            assertTrue(DravetroApp.sessionManager.isUnlocked())
            // Moves Robolectric's clock 61 s forward, past the one-minute timeout.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
            // Coming back to RESUMED lets the auto-lock check see the elapsed time and lock.
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText(text(R.string.lock_title))
            assertFalse(DravetroApp.sessionManager.isUnlocked())

            compose.unlock()
            compose.click(text(R.string.tab_settings))
            // Opens the timeout choice by its current value, one minute, then picks immediate.
            compose.click(text(R.string.settings_autolock_1min))
            compose.click(text(R.string.settings_autolock_immediately))
            // Still in the foreground, so no lock is due yet, even with the immediate timeout.
            assertFalse(DravetroApp.autoLockManager.shouldLock())
            scenario.moveToState(Lifecycle.State.STARTED)
            // With the immediate timeout, merely pausing locks the session.
            assertFalse(DravetroApp.sessionManager.isUnlocked())
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText(text(R.string.lock_title))
        }
    }
}
