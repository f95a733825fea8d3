/*
 * Issue 10's jobs from MainActivity after unlocking: the auto-lock timeout chosen in settings is
 * the one AutoLockManager uses, the French choice turns the texts French, and a key that this
 * device did not sign is refused.
 */
package com.dravetro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() = DravetroApp.lockVault()

    @Test
    fun chosenTimeoutIsUsedByAutoLockManager() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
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
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.settings_interface_language)))
            compose.click(text(R.string.settings_interface_language))
            compose.click("Français")
            compose.waitForText("Réglages")
        }
    }

    @Test
    fun unsignedKeyIsRefused() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            compose.click(text(R.string.tab_settings))
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Statut de la licence"))
            compose.click("Statut de la licence")
            compose.onNode(hasSetTextAction()).performTextReplacement("NOT-A-KEY")
            compose.click(text(R.string.action_ok))
            compose.waitForText("Clé d'activation invalide pour cet appareil.")
            assertFalse(LicenseManager.getLicenseStatus(appContext).isPro)
        }
    }
}
