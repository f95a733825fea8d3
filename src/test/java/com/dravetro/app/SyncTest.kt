/*
 * Issue 11's jobs from MainActivity after unlocking, each against the desktop stand-in: LAN sync
 * from a scanned sync QR, a .mdelta export and import through the document picker, an animated
 * PIN-encrypted QR stream (frames ending in a space included), and Bluetooth sync over
 * Robolectric's socket streams, which proves the key without sending it.
 */
package com.dravetro.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dravetro.app.core.license.LicenseManager
import com.dravetro.app.core.sync.BluetoothSyncClient
import com.dravetro.app.core.sync.QrStreamCodec
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.stubs.ImageFileQrCamera
import com.dravetro.app.stubs.desktop.DesktopSyncPeer
import com.dravetro.app.ui.sync.MobileLanSyncAction
import com.dravetro.app.ui.sync.SyncUiState
import com.dravetro.app.ui.totp.QrCameraFrames
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

// The chooser is a tall dialog: a tall screen keeps its file buttons inside the window.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class SyncTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Holds the QR images and mdelta files for one test, and is removed after it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Locks after each test so the shared session starts locked for the next one.
     */
    @After
    fun lock() = lockVaultOnceOpen()

    private val desk = listOf("Forum" to "forum-pw", "Bank" to "bank-pw")

    /** The desktop stand-in sharing the unlocked vault's key, holding the [desk] credentials. */
    private fun deskPeer() = DesktopSyncPeer(DravetroApp.sessionManager.getMasterEncryptionKey(), desk)

    private fun camera(vararg qrTexts: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        QrCameraFrames.source = ImageFileQrCamera(qrTexts.map { DesktopSyncPeer.showQr(it, tmp.root) })
    }

    /**
     * Opens the sync dialog from the scanner icon. When an option is given, it also clicks that
     * entry.
     */
    private fun openSync(option: String? = null) {
        compose.onNodeWithContentDescription("Scanner Sync").performClick()
        option?.let(compose::click)
    }

    /**
     * Collected as a set, so order and duplicates do not affect the comparisons.
     */
    private fun storedPasswords() = runBlocking { DravetroApp.credentialRepository!!.getAllActive().map { it.passwordPlaintext }.toSet() }

    /** Answers the document picker that the dialog started with the given file. */
    private fun pick(scenario: androidx.test.core.app.ActivityScenario<Activity>, file: File) {
        // Idles first so the dialog has launched its picker before nextStartedActivityForResult is
        // read.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /**
     * For 2 this gives "2 identifiant(s) synchronisé(s).", the message that the success paths wait
     * for.
     */
    private fun syncedText(count: Int) = "$count identifiant(s) synchronisé(s)."

    @Test
    fun lanSyncFromTheScannedQrAddsTheDesktopCredentialsAndRefusesItsKey() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            deskPeer().use { peer ->
                camera(peer.syncQr())
                openSync("Wi-Fi LAN (Rapide)")
                // The LAN round trip gets thirty seconds instead of the default ten.
                compose.waitForText(syncedText(2), 30_000)
                // No Pro licence text may appear: the desktop's key must not promote the phone,
                // and the status check below confirms it stays non-Pro.
                assertFalse(screenTexts(compose).any { it.contains("Licence Solo Pro") })
                assertEquals(setOf("forum-pw", "bank-pw"), storedPasswords())
                // The commit reaches the peer after the screen reports success, so the test waits
                // for it before reading the peer's counts.
                compose.waitUntil(10_000) { peer.commit != null }
                assertEquals(2, peer.commit!!.getInt("mergedCount"))
                assertEquals(2, peer.pushed!!.length())
                assertFalse(LicenseManager.getLicenseStatus(appContext).isPro)
            }
        }
    }

    @Test
    fun aQrThatIsNoSyncCodeAndALockedVaultGiveTheirErrors() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            // A TOTP URI is a readable QR that is not a sync code, so the LAN path must reject it
            // with its own message.
            camera("otpauth://totp/Mail?secret=JBFHX9CSUMMI2IFV")
            openSync("Wi-Fi LAN (Rapide)")
            compose.waitForText("Ce code QR n'est pas un code de synchronisation PC Dravetro.")
            val peer = deskPeer()
            compose.runOnUiThread { lockVaultOnceOpen() }
            // The state starts at Syncing so the assertion shows that the action itself set the
            // error.
            val state = mutableStateOf<SyncUiState>(SyncUiState.Syncing)
            // Runs the action directly after locking, without the dialog. With the vault locked,
            // it must end in the unlock error.
            runBlocking { MobileLanSyncAction(appContext, peer.syncQr(), {}, state)() }
            assertEquals(SyncUiState.Error("Le coffre-fort doit être déverrouillé pour synchroniser."), state.value)
            // No commit may reach the peer when the vault is locked.
            assertTrue(peer.commit == null)
            peer.close()
        }
    }

    @Test
    fun mdeltaFilesGoBothWaysThroughTheDocumentPicker() {
        createLockedVault()
        launchMain().use { scenario ->
            compose.unlock()
            val peer = deskPeer()
            // The desktop's mdelta bytes go into a temp file that the picker returns for import.
            val fromDesk = tmp.newFile("desk.mdelta").apply { writeBytes(peer.mdeltaFile()) }
            openSync("Importer")
            pick(scenario, fromDesk)
            compose.waitForText(syncedText(2))
            assertEquals(setOf("forum-pw", "bank-pw"), storedPasswords())
            // Dismisses the import result before the export starts.
            compose.click("OK")

            // The export target does not exist yet. The picker hands back its URI and the app
            // writes into it.
            val toDesk = File(tmp.root, "phone.mdelta")
            openSync("Exporter")
            pick(scenario, toDesk)
            compose.waitForText(syncedText(2))
            // The peer decodes the exported file with the shared key, so the file must hold both
            // titles in a form the desktop side reads.
            assertEquals(setOf("Forum", "Bank"), peer.readMdelta(toDesk.readBytes()).records.map { it.title }.toSet())
            peer.close()
        }
    }

    @Test
    fun pinEncryptedQrStreamAsksForThePinAndImportsOnlyWithTheRightOne() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            val peer = deskPeer()
            // The frames are encrypted under one PIN, and the wrong PIN tried below must fail
            // against them.
            camera(*peer.qrStreamFrames("482913").toTypedArray())
            // Each attempt reopens the animated QR option, scans the stream, and waits for the PIN
            // field before typing.
            fun scanAndEnterPin(pin: String) {
                openSync("QR Codes Anim\u00e9s (Air-Gapped)")
                compose.waitForText("Valider", 30_000)
                compose.typeInto("Code PIN", pin)
                compose.click("Valider")
            }
            scanAndEnterPin("111111")
            compose.waitForText("Code PIN incorrect. V\u00e9rifiez le code \u00e0 6 chiffres affich\u00e9 sur votre PC.")
            // A wrong PIN must store nothing.
            assertEquals(emptySet<String>(), storedPasswords())
            compose.click("OK")

            scanAndEnterPin("482913")
            compose.waitForText(syncedText(2))
            assertEquals(setOf("forum-pw", "bank-pw"), storedPasswords())
            peer.close()
        }
    }

    /** The radio is Robolectric's: the socket that the paired desktop's RFCOMM service gives carries the peer's streams. */
    @Test
    fun bluetoothSyncRunsTheProtocolOverThePairedDesktopsSocket() {
        createLockedVault()
        launchMain().use {
            compose.unlock()
            // BLUETOOTH_CONNECT is granted so the client may read the bonded devices and connect.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = appContext.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            val desktop = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Desktop") }
            // The bonded set holds only this device, so it is the one desktop the app can pick.
            shadowOf(adapter).setBondedDevices(setOf(desktop))
            val socket = shadowOf(desktop.createRfcommSocketToServiceRecord(BluetoothSyncClient.DEFAULT_UUID))
            deskPeer().use { peer ->
                peer.serveBluetooth(socket.outputStreamSink, socket.inputStreamFeeder)
                // The sync QR marked "bt" sends the app down the Bluetooth path.
                camera(peer.syncQr("bt"))
                openSync("Bluetooth RFCOMM")
                compose.waitForText(syncedText(2), 30_000)
                assertEquals(setOf("forum-pw", "bank-pw"), storedPasswords())
                compose.waitUntil(10_000) { peer.commit != null }
                assertEquals(2, peer.pushed!!.length())
                // The auth message must not carry vaultMek, so the key is proved without being
                // sent.
                assertFalse(peer.auth!!.has("vaultMek"))
            }
        }
    }

    /** Space is a Base45 character, so a frame's chunk may end with one. */
    @Test
    fun qrStreamFramesWhoseChunkEndsInASpaceStillDecode() {
        // The byte fields need only their sizes. After decoding, the test checks just the title.
        val records = listOf(CredentialEntity(title = "Forum", username = "desk", encryptedPassword = ByteArray(16), passwordIv = ByteArray(12)))
        // Encodes with frame sizes from 64 upward and stops at the first stream that has a frame
        // ending in a space.
        val frames = generateSequence(64) { it + 1 }
            .map { QrStreamCodec.encodeRecordsWithPin(records, ByteArray(32), "482913", "s1", "Desktop", it) }
            .first { stream -> stream.any { it.endsWith(" ") } }
        // Decoding with the key derived from the same PIN and session id must give back the single
        // record.
        assertEquals("Forum", QrStreamCodec.decodeFrames(frames, QrStreamCodec.derivePinKey("482913", "s1")).records.single().title)
    }
}
