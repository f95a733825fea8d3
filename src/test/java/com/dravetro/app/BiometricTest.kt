/*
 * Issue 5's and issue 10's biometric jobs from MainActivity: the settings switch enrols and then
 * disables biometric unlock, and once enrolled the lock screen's biometric button opens the vault.
 * The key store is the software stand-in; Robolectric's biometric shadows play the sensor, whose
 * success is the one answer the tests give.
 */
package com.dravetro.app

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.dravetro.app.core.security.BiometricAuthHelper
import com.dravetro.app.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before every test. It installs the software key store before any key is made. It then
     * makes the shadowed BiometricManager report a usable strong-class sensor, so the app offers
     * the biometric path.
     */
    @Before
    fun sensorAndKeyStore() {
        SoftwareAndroidKeyStore.install()
        Shadow.extract<ShadowBiometricManager>(appContext.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    /**
     * Locks after every test so an open vault in DravetroApp's shared session does not carry into
     * the next test.
     */
    @After
    fun lock() = lockVaultOnceOpen()

    /**
     * Idles Compose and the main looper first, so the prompt that the last click requested is the
     * current session. Then it reports success and idles again, so the callback and the
     * recomposition it causes have run before the caller checks anything.
     */
    private fun fingerAccepted() {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Opens the settings tab and flips the toggleable node. Enrolment finishes only once
     * fingerAccepted answers the prompt.
     */
    private fun enableInSettings() {
        compose.click(text(R.string.tab_settings))
        // onNode fails if more than one node is toggleable, so the settings screen must show
        // exactly one switch here.
        compose.onNode(isToggleable()).performClick()
        fingerAccepted()
    }

    @Test
    fun switchEnrolsThenDisables() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            enableInSettings()
            // Checked through BiometricAuthHelper, not the switch alone, so the stored enrolment
            // itself must have changed.
            assertTrue(BiometricAuthHelper.isBiometricEnrolled(appContext))
            // Turning the switch off has no fingerAccepted step: the switch must read off and
            // enrolment must be gone right after the click.
            compose.onNode(isToggleable()).assertIsOn().performClick()
            compose.onNode(isToggleable()).assertIsOff()
            assertFalse(BiometricAuthHelper.isBiometricEnrolled(appContext))
        }
    }

    @Test
    fun biometricButtonUnlocks() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            // Read while unlocked by password, so the later biometric unlock can be compared
            // against it byte for byte.
            val mek = DravetroApp.sessionManager.getMasterEncryptionKey()
            enableInSettings()
            // Locks on the UI thread while the activity stays open, so the lock screen with its
            // biometric button comes back.
            compose.runOnUiThread { lockVaultOnceOpen() }
            compose.click(text(R.string.lock_unlock_biometric))
            fingerAccepted()
            compose.waitForText(text(R.string.vault_title))
            // Equal key bytes show that the biometric path gave back the same master key that the
            // password unlock produced.
            assertArrayEquals(mek, DravetroApp.sessionManager.getMasterEncryptionKey())
        }
    }
}
