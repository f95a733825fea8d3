/*
 * Issue 8's jobs from MainActivity after unlocking: add an account by hand (a bad secret shows the
 * dialog's error), scan an otpauth:// QR image through the camera stand-in, show and copy the
 * current code, and delete an account. The camera permission is granted to scan; refused, the
 * scanner shows its error and reads no frames (issue 22).
 */
package com.dravetro.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.feature.totp.TotpEngine
import com.dravetro.app.stubs.ImageFileQrCamera
import com.dravetro.app.stubs.desktop.DesktopSyncPeer
import com.dravetro.app.ui.totp.QrCameraFrames
import com.dravetro.app.ui.totp.QrFrameSource
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The account secret used by the manual, scan and delete tests. Saving it is expected to succeed
 * where "0189!" is refused.
 */
private const val SECRET = "JBFHX9CSUMMI2IFV"

@RunWith(RobolectricTestRunner::class)
class TotpTest {

    /**
     * An empty rule starts no activity. Each test starts MainActivity with launchMain inside use,
     * and this rule only finds and drives the Compose nodes on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val defaultCamera = QrCameraFrames.source

    @After
    fun lock() {
        QrCameraFrames.source = defaultCamera
        lockVaultOnceOpen()
    }

    private fun openTotp() {
        compose.unlock()
        compose.click(text(R.string.tab_totp))
    }

    @Test
    fun manualAccountRefusesABadSecretThenShowsItsCodeForCopy() {
        createLockedVault()
        launchMain().use {
            openTotp()
            compose.click(text(R.string.totp_add_manual))
            compose.typeInto(text(R.string.totp_account_name), "Mail")
            // The characters 0, 1, 8, 9 and ! are all outside the Base32 alphabet (A–Z and 2–7).
            // Saving must fail and show an error containing "Base32".
            compose.typeInto(text(R.string.totp_secret_key), "0189!")
            compose.click(text(R.string.action_save))
            compose.waitForText("Base32")
            compose.typeInto(text(R.string.totp_secret_key), SECRET)
            compose.click(text(R.string.action_save))
            compose.waitForText("Mail")
            // Unix time in whole seconds, the value passed to generateCode.
            val now = System.currentTimeMillis() / 1000
            // Codes for now and now + 30 are both accepted. The test then still passes if the
            // shown code rolls over to the next 30-second step between this line and the screen
            // check. For example, now = 59 accepts the codes for 59 and 89.
            val codes = listOf(now, now + 30).map { TotpEngine().generateCode(SECRET, it) }
            // Spaces are stripped from each screen text first, so a code shown in groups such as
            // "123 456" still matches "123456".
            compose.waitUntil(5_000) { screenTexts(compose).any { it.replace(" ", "") in codes } }
            // The copy button is found by its description: the prefix, a space, then the account
            // name, giving "<prefix> Mail".
            compose.onNodeWithContentDescription(text(R.string.totp_copy_label_prefix) + " Mail").performClick()
            compose.waitForIdle()
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The first clip item must be one of the two accepted codes. primaryClip!! fails the
            // test if nothing was copied.
            assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString() in codes)
        }
    }

    @Test
    fun scannedOtpauthCodeIsConfirmedAndAdded() {
        createLockedVault()
        // The scanner now reads frames decoded from a PNG of the otpauth URI instead of a camera.
        QrCameraFrames.source = ImageFileQrCamera(
            // A picture of the code on a screen; the desktop stand-in draws one the same way for any text.
            listOf(DesktopSyncPeer.showQr("otpauth://totp/Bank:ann?secret=$SECRET&issuer=Bank", File(System.getProperty("java.io.tmpdir")))),
        )
        // Granted before launch, so the permission is already held when the scan button is
        // pressed. The refused test below covers the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        launchMain().use {
            openTotp()
            compose.click(text(R.string.totp_scan_qr))
            compose.waitForText("Confirmer le compte 2FA")
            // The dialog's editable label field must come prefilled as "Bank (ann)", built from
            // the URI's issuer "Bank" and account "ann".
            compose.onNode(hasSetTextAction() and hasText("Bank (ann)")).assertExists()
            compose.click("Ajouter le compte")
            // Adding is asynchronous. Each poll reads the repository flow's first value, for up to
            // 10 s, until a credential holding the scanned secret appears.
            compose.waitUntil(10_000) {
                runBlocking { DravetroApp.credentialRepository!!.getAllActiveFlow().first() }
                    .any { it.totpSecretPlaintext == SECRET }
            }
        }
    }

    @Test
    fun refusedCameraPermissionShowsTheErrorAndReadsNothing() {
        createLockedVault()
        // Set only if the frame source's start is called, so it stays false when no camera reading
        // begins.
        var started = false
        // A fake source whose start records the call and returns a closer that does nothing.
        QrCameraFrames.source = QrFrameSource { _, _ -> started = true; AutoCloseable {} }
        launchMain().use { scenario ->
            openTotp()
            compose.click(text(R.string.totp_scan_qr))
            scenario.onActivity {
                // Robolectric's shadow keeps the last requestPermissions call. Its request code
                // and permission list are reused to answer it.
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                // Delivers a denial to the activity the way the system would, with the same
                // request code, so the activity's own result handling runs.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.waitForText("Permission caméra refusée.")
            // start was never called, so the scanner read no frames after the refusal.
            assertFalse(started)
        }
    }

    @Test
    fun deletedAccountLeavesTheList() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            // Saved straight into the repository after unlocking. The !! fails the test if no
            // repository exists yet.
            runBlocking {
                DravetroApp.credentialRepository!!.saveCredential(Credential(title = "Forum", totpSecretPlaintext = SECRET))
            }
            // The tab is opened only after the save, so the list it shows should include Forum.
            compose.click(text(R.string.tab_totp))
            compose.waitForText("Forum")
            val copy = text(R.string.totp_copy_label_prefix) + " Forum"
            // onNode needs exactly one match. This picks the clickable node that sits beside
            // Forum's copy button; the copy button itself is not its own sibling, so it is
            // excluded. That node is expected to be the delete control.
            compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription(copy))).performClick()
            compose.waitForText(text(R.string.totp_empty_state))
            // The repository must have no active credentials left, not just an empty screen.
            assertEquals(emptyList<Credential>(), runBlocking { DravetroApp.credentialRepository!!.getAllActiveFlow().first() })
        }
    }
}
