/*
 * Issue 8's jobs from MainActivity after unlocking: add an account by hand (a bad secret shows the
 * dialog's error), scan an otpauth:// QR image through the camera stand-in, show and copy the
 * current code, and delete an account.
 */
package com.dravetro.app

import android.content.ClipboardManager
import android.content.Context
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
import com.dravetro.app.ui.totp.QrCameraFrames
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val SECRET = "JBSWY3DPEHPK3PXP"

/** Draws text as a QR code into a PNG file, four pixels a module, as a camera would see it. */
fun qrImage(content: String): File {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0)
    val scale = 4
    val image = BufferedImage((matrix.width + 8) * scale, (matrix.height + 8) * scale, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until image.height) for (x in 0 until image.width) {
        val mx = x / scale - 4
        val my = y / scale - 4
        val dark = mx in 0 until matrix.width && my in 0 until matrix.height && matrix[mx, my]
        image.setRGB(x, y, if (dark) 0x000000 else 0xFFFFFF)
    }
    return File.createTempFile("qrcode", ".png").also { ImageIO.write(image, "png", it) }
}

@RunWith(RobolectricTestRunner::class)
class TotpTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val defaultCamera = QrCameraFrames.source

    @After
    fun lock() {
        QrCameraFrames.source = defaultCamera
        DravetroApp.lockVault()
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
            compose.typeInto(text(R.string.totp_secret_key), "0189!")
            compose.click(text(R.string.action_save))
            compose.waitForText("Base32")
            compose.typeInto(text(R.string.totp_secret_key), SECRET)
            compose.click(text(R.string.action_save))
            compose.waitForText("Mail")
            val now = System.currentTimeMillis() / 1000
            val codes = listOf(now, now + 30).map { TotpEngine().generateCode(SECRET, it) }
            compose.waitUntil(5_000) { screenTexts(compose).any { it.replace(" ", "") in codes } }
            compose.onNodeWithContentDescription(text(R.string.totp_copy_label_prefix) + " Mail").performClick()
            compose.waitForIdle()
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString() in codes)
        }
    }

    @Test
    fun scannedOtpauthCodeIsConfirmedAndAdded() {
        createLockedVault()
        QrCameraFrames.source = ImageFileQrCamera(listOf(qrImage("otpauth://totp/Bank:ann?secret=$SECRET&issuer=Bank")))
        launchMain().use {
            openTotp()
            compose.click(text(R.string.totp_scan_qr))
            compose.waitForText("Confirmer le compte 2FA")
            compose.onNode(hasSetTextAction() and hasText("Bank (ann)")).assertExists()
            compose.click("Ajouter le compte")
            compose.waitUntil(10_000) {
                runBlocking { DravetroApp.credentialRepository!!.getAllActiveFlow().first() }
                    .any { it.totpSecretPlaintext == SECRET }
            }
        }
    }

    @Test
    fun deletedAccountLeavesTheList() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            runBlocking {
                DravetroApp.credentialRepository!!.saveCredential(Credential(title = "Forum", totpSecretPlaintext = SECRET))
            }
            compose.click(text(R.string.tab_totp))
            compose.waitForText("Forum")
            val copy = text(R.string.totp_copy_label_prefix) + " Forum"
            compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription(copy))).performClick()
            compose.waitForText(text(R.string.totp_empty_state))
            assertEquals(emptyList<Credential>(), runBlocking { DravetroApp.credentialRepository!!.getAllActiveFlow().first() })
        }
    }
}
