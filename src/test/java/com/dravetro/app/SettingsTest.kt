/*
 * Issue 10's jobs from MainActivity after unlocking: the auto-lock timeout chosen in settings is
 * the one AutoLockManager uses, the French choice turns the texts French, a key that this device
 * did not sign is refused, an encrypted backup goes out and comes back only with its password, the
 * panic PIN is set, the emergency sheet is shared in each format, the developer dialog opens, and
 * the autofill row opens the system's autofill choice or says it is unsupported.
 */
package com.dravetro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import com.dravetro.app.core.security.DecoyVaultManager
import com.dravetro.app.domain.model.Credential
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dravetro.app.core.license.LicenseManager
import com.dravetro.app.core.security.AutoLockManager.AutoLockTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Several rows and messages are matched by literal French texts rather than string resources, so
 * those tests depend on the screens showing exactly those texts.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Locks after each test so no open vault in the shared session reaches the next test.
     */
    @After
    fun lock() = lockVaultOnceOpen()

    private fun openRow(title: String) {
        // Scrolls the one scrollable container until a node with the title is shown, then clicks
        // it. A plain click could miss a row that is not yet composed below the visible area.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        compose.click(title)
    }

    /** Types into the backup password dialog once it shows. */
    private fun typeBackupPassword(value: String) {
        // Waits until any text field exists, since the dialog appears only after the preceding
        // click. onNode then needs exactly one field on screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement(value)
    }

    /** Answers the document picker that the screen launched with the given file. */
    private fun pick(scenario: ActivityScenario<Activity>, file: File) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        // Hands the launched intent back with RESULT_OK and a file URI, so the screen's result
        // callback gets the temp file as the chosen document. nextStartedActivityForResult takes
        // the pending launch, so each pick answers one launch.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun chosenTimeoutIsUsedByAutoLockManager() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            // The 1-minute text is clicked first to reach the choices, then the 5-minute one is
            // chosen. The check reads AutoLockManager's timeout directly rather than the screen.
            compose.click(text(R.string.settings_autolock_1min))
            compose.click(text(R.string.settings_autolock_5min))
            assertEquals(AutoLockTimeout.AFTER_5_MIN, DravetroApp.autoLockManager.timeout)
        }
    }

    @Test
    fun frenchChoiceRecreatesTheScreensInFrench() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            openRow(text(R.string.settings_interface_language))
            compose.click("Français")
            // "Réglages" appears only after the texts are recreated in French, so finding it
            // proves the switch took effect.
            compose.waitForText("Réglages")
        }
    }

    @Test
    fun unsignedKeyIsRefused() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            openRow("Statut de la licence")
            // Any text is typed as the key. The check is that the refusal message shows and the
            // status stays non-Pro.
            compose.onNode(hasSetTextAction()).performTextReplacement("NOT-A-KEY")
            compose.click(text(R.string.action_ok))
            compose.waitForText("Clé d'activation invalide pour cet appareil.")
            assertFalse(LicenseManager.getLicenseStatus(appContext).isPro)
        }
    }

    @Test
    fun backupExportsWithItsPasswordAndImportsOnlyWithIt() {
        createLockedVault()
        // A temp file outside the vault receives the export and is later fed back for each import.
        val file = File.createTempFile("vault", ".dravetro")
        launchMain().use { scenario ->
            compose.unlock()
            val repository = DravetroApp.credentialRepository!!
            // One known credential is saved so the restored plaintext can be compared later.
            runBlocking { repository.saveCredential(Credential(title = "Mail", passwordPlaintext = "s3cret")) }
            compose.click(text(R.string.tab_settings))
            openRow(text(R.string.settings_export_backup))
            compose.click(text(R.string.action_ok))
            // A blank password keeps the dialog open.
            typeBackupPassword("backup-pw")
            compose.click(text(R.string.action_ok))
            pick(scenario, file)
            // The export writes asynchronously, so the test waits until the file has bytes before
            // wiping the vault.
            compose.waitUntil(10_000) { file.length() > 0 }
            // Every active credential is deleted permanently, so the one credential found later
            // can only come from the import.
            runBlocking { repository.getAllActiveFlow().first().forEach { repository.deletePermanently(it.id) } }

            openRow(text(R.string.settings_import_backup))
            // Each import launches the picker again, so each pick answers a fresh launch.
            pick(scenario, file)
            typeBackupPassword("wrong-pw")
            compose.click(text(R.string.action_ok))
            compose.waitForText("Mot de passe incorrect ou sauvegarde corrompue")
            // A wrong password must leave the repository empty, not partly restored.
            assertEquals(emptyList<Credential>(), runBlocking { repository.getAllActiveFlow().first() })

            openRow(text(R.string.settings_import_backup))
            pick(scenario, file)
            typeBackupPassword("backup-pw")
            compose.click(text(R.string.action_ok))
            // The count of one matches the single saved credential.
            compose.waitForText("1 identifiants")
            // The restored credential must decrypt to the original plaintext.
            assertEquals(listOf("s3cret"), runBlocking { repository.getAllActiveFlow().first() }.map { it.passwordPlaintext })
        }
    }

    @Test
    fun panicPinSetInSettingsTurnsTheRowOn() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            openRow("Code PIN de Panique (Mode Leurre)")
            // typeInto finds the field whose text contains "PIN".
            compose.typeInto("PIN", "4711")
            compose.click(text(R.string.action_save))
            compose.waitForText("Activé (Ouvre un coffre leurre inoffensif)")
            // DecoyVaultManager's check proves the PIN was stored, not only that the row text
            // changed.
            assertTrue(DecoyVaultManager.verifyPanicPin(appContext, "4711"))
        }
    }

    @Test
    fun emergencySheetShowsTheWordsAndSharesEachFormat() {
        // createLockedVault returns the 24 words, so the sheet can be compared against them.
        val words = createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            openRow(text(R.string.settings_show_emergency))
            compose.waitForText("1. ${words[0]}")
            // Each pair is an export format and a fragment expected in that format's text.
            // words[23] is the last of the 24 words, so each shared text must reach the final
            // word.
            listOf("TXT" to words[0], "HTML" to "<html", "MD" to "| 1 |").forEach { (format, expected) ->
                val label = "${text(R.string.emergency_sheet_export)} ($format)"
                compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
                compose.click(label)
                // The export starts a chooser whose EXTRA_INTENT is the share intent, and its
                // EXTRA_TEXT is the sheet. nextStartedActivity takes the oldest started intent, so
                // each pass reads its own chooser.
                val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                val sheet = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
                assertTrue(format, sheet.contains(expected) && sheet.contains(words[23]))
            }
        }
    }

    @Test
    fun developerDialogShowsTheVersion() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            openRow("Version 2.0.6 \u00b7 D\u00e9veloppeur: A. Durand")
            // The expected text joins settings_version with BuildConfig.VERSION_NAME, so the check
            // follows the build's version rather than the row's literal label.
            compose.waitUntil(10_000) { "${text(R.string.settings_version)} ${BuildConfig.VERSION_NAME}" in screenTexts(compose) }
        }
    }

    @Test
    fun autofillRowOpensTheSystemChoiceOrSaysItIsUnsupported() {
        createLockedVault()
        launchMain().use { scenario ->
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            openRow("Saisie automatique Android")
            scenario.onActivity {
                // The first tap must ask the system's autofill service picker for this package.
                val started = shadowOf(it).nextStartedActivity
                assertEquals("android.settings.REQUEST_SET_AUTOFILL_SERVICE", started.action)
                assertEquals("package:com.dravetro.app", started.dataString)
            }

            // checkActivities(true) makes the shadow refuse intents that no activity resolves. The
            // second tap therefore fails to start the picker and must show the unsupported
            // message.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
            openRow("Saisie automatique Android")
            compose.waitForText("La saisie automatique n\u00e9cessite Android 8.0+")
        }
    }
}
