/*
 * Issue 7's jobs from MainActivity after unlocking: the generator tab's switches and sliders shape
 * the password and its entropy, the passphrase follows word count, separator and language, and a
 * copied result is cleared from the clipboard by the scheduled ClipboardCleanerWorker.
 */
package com.dravetro.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dravetro.app.core.security.ClipboardCleanerWorker
import com.dravetro.app.feature.generator.PasswordGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneratorTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() = lockVaultOnceOpen()

    /**
     * Matches any node that accepts SetProgress, as the generator's sliders do. onNode needs
     * exactly one such node on screen wherever this is used.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    private fun openGenerator() {
        compose.unlock()
        compose.click(text(R.string.tab_generator))
    }

    /**
     * Waits up to ten seconds for a text that matches the whole pattern, then returns the first
     * such text in tree order. Regex.matches needs a full match, so "\\d{20}" accepts only a text
     * of exactly twenty digits.
     */
    private fun shown(pattern: String): String {
        compose.waitUntil(10_000) { screenTexts(compose).any { Regex(pattern).matches(it) } }
        return screenTexts(compose).first { Regex(pattern).matches(it) }
    }

    @Test
    fun switchesAndLengthShapeThePasswordAndItsEntropy() {
        createLockedVault()
        launchMain().use {
            openGenerator()
            // Progress 20 sets the length that the "\\d{20}" pattern below expects.
            compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
            // Upper, lower and symbols off: only digits stay.
            listOf(0, 1, 3).forEach { index ->
                compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()
                // Idles after each toggle so the regenerated password reflects every switch before
                // the next is clicked.
                compose.waitForIdle()
            }
            // With upper, lower and symbols off, the 20 characters must all be digits.
            val password = shown("\\d{20}")
            // The expected label is built from PasswordGenerator's own calculateEntropy on the
            // shown password, so the screen must agree with the generator's figure for that exact
            // text.
            compose.waitForText(text(R.string.generator_entropy, PasswordGenerator().calculateEntropy(password)))
        }
    }

    @Test
    fun passphraseFollowsWordCountSeparatorAndLanguage() {
        createLockedVault()
        launchMain().use {
            openGenerator()
            compose.click("Passphrase")
            compose.onNodeWithText("English").performScrollTo().performClick()
            // Progress 6 sets six words, matching the pattern's first word plus five separated
            // ones.
            compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
            compose.typeInto(text(R.string.generator_separator), "+")
            // Words may hold neither "+" nor whitespace, so only six words joined by "+" match.
            // Splitting on "+" then yields those six words.
            val words = shown("[^+\\s]+(\\+[^+\\s]+){5}").split("+")
            // The word list is the failure message, so a word outside BIP39_WORDS shows which one
            // failed.
            assertTrue(words.toString(), words.all { it in PasswordGenerator.BIP39_WORDS })
        }
    }

    @Test
    fun copiedPasswordIsClearedByTheScheduledWorker() {
        // A synchronous executor runs the worker on the calling thread as soon as its delay is
        // marked met, not on a background thread later.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        createLockedVault()
        launchMain().use {
            openGenerator()
            // No length is set, so this expects a 16-character text without spaces as the screen
            // first shows it.
            val password = shown("\\S{16}")
            compose.onNodeWithContentDescription(text(R.string.generator_copy_label)).performClick()
            compose.waitForIdle()
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals(password, clipboard.primaryClip!!.getItemAt(0).text.toString())
            val work = WorkManager.getInstance(appContext)
                .getWorkInfosForUniqueWork(ClipboardCleanerWorker.UNIQUE_WORK_NAME).get().single()
            // Marks the initial delay as met, so the cleaner runs now rather than after its
            // scheduled wait.
            WorkManagerTestInitHelper.getTestDriver(appContext)!!.setInitialDelayMet(work.id)
            // The clip is cleared by the worker, so the test polls until no primary clip remains.
            compose.waitUntil(10_000) { !clipboard.hasPrimaryClip() }
        }
    }
}
