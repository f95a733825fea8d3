/*
 * Shared steps for the Robolectric tests: start the program as Android starts it (the launcher
 * intent, or any intent for MainActivity), create a vault through VaultKeyManager as onboarding
 * does, and unlock it by typing into the lock screen.
 */
package com.dravetro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dravetro.app.core.recovery.Bip39RecoveryEngine
import com.dravetro.app.core.security.VaultKeyManager

const val TEST_PASSWORD = "Correct-Horse-42"

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun text(id: Int, vararg args: Any): String = appContext.getString(id, *args)

fun launchMain(intent: Intent? = null): ActivityScenario<Activity> =
    ActivityScenario.launch(intent ?: appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!)

/** Creates the vault as onboarding's last step does, then locks it; returns its 24 words. */
fun createLockedVault(password: String = TEST_PASSWORD): List<String> {
    val words = Bip39RecoveryEngine().generate24Words()
    VaultKeyManager.createVault(appContext, password.toCharArray(), words)
    lockVaultOnceOpen()
    return words
}

/**
 * Locks as the program does, once any open of the database in progress has finished: locking
 * while a screen's Room query still opens it deadlocks the closer and the opener. Asking for the
 * writable database waits for the opener's lock.
 */
fun lockVaultOnceOpen() {
    DravetroApp.database?.openHelper?.writableDatabase
    DravetroApp.lockVault()
}

/**
 * Replaces the text of the field that the label names, once it shows: screens such as the editor
 * load their item off the main thread.
 */
fun ComposeTestRule.typeInto(label: String, value: String) {
    val field = hasSetTextAction() and hasText(label)
    waitUntil(10_000) { onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
    onNode(field).performTextReplacement(value)
    waitForIdle()
}

fun ComposeTestRule.click(label: String) {
    waitForIdle()
    onNodeWithText(label).performClick()
    waitForIdle()
}

fun ComposeTestRule.waitForText(value: String, timeoutMs: Long = 10_000) {
    try {
        waitUntil(timeoutMs) { screenTexts(this).any { it.contains(value) } }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("'$value' not among ${screenTexts(this)}", e)
    }
}

/**
 * Types the password on the lock screen and waits for the vault to open and the lock screen to
 * leave: the session holds the key while the unlock still runs off the main thread, and the
 * button reads "Unlocking" meanwhile.
 */
fun ComposeTestRule.unlock(password: String = TEST_PASSWORD) {
    typeInto(text(R.string.lock_master_password_hint), password)
    click(text(R.string.lock_unlock_button))
    waitUntil(10_000) {
        DravetroApp.sessionManager.isUnlocked() && text(R.string.lock_title) !in screenTexts(this)
    }
}
