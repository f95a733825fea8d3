/*
 * Runs an autofill authentication round trip: it reads the target package, web domain,
 * manual-select flag and two field ids from the launching intent, gets the vault unlocked, then
 * hands a FillResponse back through the activity result. Unlocking goes through a strong-biometric
 * prompt started in onCreate or through the master-password form, and both success paths end in
 * onAuthSuccess, which loads active credentials off the main thread. Two Compose state holders
 * drive the screen: showPickerState swaps the unlock form for the picker, and credentialsState
 * feeds the picker's list. Each exit path calls setResult before finish.
 */
package com.dravetro.app.autofill

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.security.BiometricAuthHelper
import com.dravetro.app.core.security.ClipboardCleaner
import com.dravetro.app.core.security.SecurityWindowHelper
import com.dravetro.app.core.security.VaultKeyManager
import com.dravetro.app.domain.model.Credential
import com.dravetro.app.feature.totp.TotpEngine
import com.dravetro.app.service.AutofillTargetMatcher
import com.dravetro.app.ui.theme.DravetroTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AutofillAuthActivity — bridge between autofill authentication requests and the Dravetro vault.
 *
 * 1. Enforces a secure window before any content is shown.
 * 2. Compose state flow:
 *    - Locked: biometric prompt when available, otherwise the master password unlock form.
 *    - Unlocked with matches and no manual select: returns the decrypted datasets immediately.
 *    - Otherwise: shows the credential picker.
 */
class AutofillAuthActivity : FragmentActivity() {

    /**
     * Keys the launching intent must use. An absent string extra leaves the matching target null,
     * and an absent id extra leaves that field out of every dataset.
     */
    companion object {
        const val EXTRA_PACKAGE_NAME = "com.dravetro.app.extra.PACKAGE_NAME"
        const val EXTRA_WEB_DOMAIN = "com.dravetro.app.extra.WEB_DOMAIN"
        const val EXTRA_MANUAL_SELECT = "com.dravetro.app.extra.MANUAL_SELECT"
        const val EXTRA_USERNAME_ID = "com.dravetro.app.extra.USERNAME_ID"
        const val EXTRA_PASSWORD_ID = "com.dravetro.app.extra.PASSWORD_ID"
    }

    /**
     * Both targets are passed to the matcher, and the picker title prefers webDomain, falling back
     * to targetPackage when the domain is null.
     */
    internal var targetPackage: String? = null
    internal var webDomain: String? = null
    internal var isManualSelect: Boolean = false
    /**
     * A null id means datasets never carry a value for that field, even when the credential has
     * one.
     */
    private var usernameId: AutofillId? = null
    private var passwordId: AutofillId? = null

    // State holders for Jetpack Compose rendering
    internal val showPickerState = mutableStateOf(false)
    /**
     * Holds every active credential, not only the matches, so the picker can list the whole vault.
     */
    internal val credentialsState = mutableStateOf<List<Credential>>(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enforce native security rules
        SecurityWindowHelper.enforceSecureWindow(this)
        // The secure-window call comes before super.onCreate and setContent, so it is in place
        // before any Compose content is attached.
        super.onCreate(savedInstanceState)

        // Parse metadata from Intent
        targetPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        webDomain = intent.getStringExtra(EXTRA_WEB_DOMAIN)
        isManualSelect = intent.getBooleanExtra(EXTRA_MANUAL_SELECT, false)

        // On API 33 and later the typed overload is used; older releases fall back to the
        // deprecated untyped one. Either yields null when the extra is missing.
        usernameId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_USERNAME_ID, AutofillId::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(EXTRA_USERNAME_ID)
        }

        passwordId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_PASSWORD_ID, AutofillId::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(EXTRA_PASSWORD_ID)
        }

        // If vault is already in memory, bypass authentication immediately
        if (DravetroApp.sessionManager.isUnlocked()) {
            // Skips both unlock paths. The unlock form below is still set as content until loading
            // either finishes the activity or flips the picker state.
            loadCredentialsAndProceed()
        } else {
            // Triggers BiometricPrompt automatically if strong biometrics are available
            try {
                // Only BIOMETRIC_STRONG triggers the prompt. Otherwise, or if the check throws,
                // the password form is the only way in.
                val bm = BiometricManager.from(this)
                if (bm.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    ) == BiometricManager.BIOMETRIC_SUCCESS
                ) {
                    launchBiometricPrompt()
                }
            } catch (e: Exception) {
                // Ignore, handled by compose UI fallback
            }
        }

        setContent {
            DravetroTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Reading showPickerState.value here makes the surface recompose when loading
                    // flips it to true.
                    if (showPickerState.value) {
                        CredentialSelectorScreen(
                            credentials = credentialsState.value,
                            targetName = webDomain ?: targetPackage,
                            onSelect = { selectedCred ->
                                fillWithCredential(selectedCred)
                            },
                            onCancel = { cancelAndFinish() }
                        )
                    } else {
                        AutofillAuthScreen(
                            onUnlockWithPassword = { password ->
                                attemptMasterPasswordUnlock(password)
                            },
                            onCancel = { cancelAndFinish() }
                        )
                    }
                }
            }
        }
    }

    /**
     * Loads credentials and either short-circuits or opens the picker screen.
     */
    private fun loadCredentialsAndProceed() {
        // Loading runs on the IO dispatcher. A null repository gives an empty list, which yields
        // no matches and so an empty picker.
        CoroutineScope(Dispatchers.IO).launch {
            val repo = DravetroApp.credentialRepository
            val allActive = repo?.getAllActive() ?: emptyList()

            val matching = AutofillTargetMatcher.findMatches(allActive, webDomain, targetPackage)

            withContext(Dispatchers.Main) {
                credentialsState.value = allActive
                // Example: with manual select off and two matches, both become datasets and the
                // activity finishes at once. With manual select on, the picker opens even when
                // matches exist.
                if (!isManualSelect && matching.isNotEmpty()) {
                    // Matches found without manual selection: complete the session immediately
                    val response = buildDecryptedFillResponse(matching)
                    val resultIntent = Intent()
                    resultIntent.putExtra(
                        android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                        response
                    )
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } else {
                    // Show the picker (manual select or no matches)
                    showPickerState.value = true
                }
            }
        }
    }

    /**
     * If no biometric is enrolled, a toast is shown and the method returns, leaving the password
     * form as the path forward.
     */
    private fun launchBiometricPrompt() {
        val context = this
        if (!BiometricAuthHelper.isBiometricEnrolled(context)) {
            Toast.makeText(
                context,
                getString(com.dravetro.app.R.string.lock_unlock_biometric),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        BiometricAuthHelper.authenticateAndUnlock(
            activity = this,
            onSuccess = { mek ->
                try {
                    // The key is wiped in finally even if unlockVault throws. onAuthSuccess runs
                    // only when unlockVault returns normally.
                    DravetroApp.unlockVault(this, mek)
                } finally {
                    CryptoMemory.wipe(mek)
                }
                onAuthSuccess()
            },
            onError = { errMsg ->
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    internal fun attemptMasterPasswordUnlock(password: String) {
        // A blank password gets the wrong-password message without reaching the key manager.
        if (password.isBlank()) {
            Toast.makeText(this, getString(com.dravetro.app.R.string.lock_wrong_password), Toast.LENGTH_SHORT).show()
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            // The char copy is wiped in the finally on the IO dispatcher, whether unlocking
            // succeeds, fails or throws.
            val passwordChars = password.toCharArray()
            val success = withContext(Dispatchers.IO) {
                try {
                    // Only whether a key came back matters here, so a non-null key counts as
                    // success and is wiped at once.
                    val mek = VaultKeyManager.unlockWithPassword(this@AutofillAuthActivity, passwordChars)
                    if (mek != null) {
                        CryptoMemory.wipe(mek)
                        true
                    } else {
                        false
                    }
                } finally {
                    CryptoMemory.wipe(passwordChars)
                }
            }

            if (success) {
                onAuthSuccess()
            } else {
                Toast.makeText(
                    this@AutofillAuthActivity,
                    getString(com.dravetro.app.R.string.lock_wrong_password),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Both unlock paths converge here, so any post-unlock step added to this method applies to
     * biometric and password alike.
     */
    internal fun onAuthSuccess() {
        loadCredentialsAndProceed()
    }

    /**
     * Builds a decrypted FillResponse dataset and delivers it.
     * Also copies TOTP code to clipboard with auto-clear.
     */
    internal fun fillWithCredential(cred: Credential) {
        // The TOTP copy happens before the dataset is built, once for the one credential the user
        // picked.
        copyTotpIfAvailable(cred)

        val fillView = RemoteViews(packageName, com.dravetro.app.R.layout.autofill_dataset_item)
        val hasTotp = !cred.totpSecretPlaintext.isNullOrBlank()
        // Example: username "alice" with a TOTP secret shows "alice • 2FA". A blank username
        // without a secret shows the fixed fallback label.
        val displayLabel = if (hasTotp) {
            "${cred.username} • 2FA"
        } else {
            cred.username.ifBlank { "Connexion" }
        }
        fillView.setTextViewText(com.dravetro.app.R.id.autofill_item_title, cred.title)
        fillView.setTextViewText(com.dravetro.app.R.id.autofill_item_username, displayLabel)

        val datasetBuilder = Dataset.Builder(fillView)
        // Each field gets a value only when both its id and the credential's value are present.
        if (usernameId != null && !cred.username.isNullOrBlank()) {
            datasetBuilder.setValue(usernameId!!, AutofillValue.forText(cred.username), fillView)
        }
        if (passwordId != null && !cred.passwordPlaintext.isNullOrBlank()) {
            datasetBuilder.setValue(passwordId!!, AutofillValue.forText(cred.passwordPlaintext), fillView)
        }

        val fillResponse = FillResponse.Builder()
            .addDataset(datasetBuilder.build())
            .build()

        val resultIntent = Intent()
        resultIntent.putExtra(
            android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT,
            fillResponse
        )
        // RESULT_OK with EXTRA_AUTHENTICATION_RESULT hands this single-dataset response to the
        // autofill framework.
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Compute TOTP code if secret exists and copy to clipboard.
     */
    private fun copyTotpIfAvailable(cred: Credential) {
        val secret = cred.totpSecretPlaintext
        if (!secret.isNullOrBlank()) {
            try {
                // A fresh engine computes the code from the stored secret, and the clipboard entry
                // is set to clear after 30 seconds. Any failure is swallowed, so filling still
                // completes.
                val code = TotpEngine().generateCode(secret)
                ClipboardCleaner(this)
                    .copyWithAutoClear(code, delaySeconds = 30, label = "Dravetro 2FA")
                Toast.makeText(
                    this,
                    "✓ Identifiants remplis & Code 2FA copié (30s)",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                // Ignore calculation error
            }
        }
    }

    /**
     * Builds decrypted FillResponse without setting Activity result.
     */
    internal fun buildDecryptedFillResponse(credentials: List<Credential>): FillResponse {
        // A TOTP code is copied only when exactly one credential matched. With three matches,
        // nothing is copied, since the user has not yet chosen one.
        if (credentials.size == 1) {
            copyTotpIfAvailable(credentials[0])
        }

        val responseBuilder = FillResponse.Builder()
        // Builds one dataset per credential, using the same label and field rules as
        // fillWithCredential.
        for (cred in credentials) {
            val fillView = RemoteViews(packageName, com.dravetro.app.R.layout.autofill_dataset_item)
            val hasTotp = !cred.totpSecretPlaintext.isNullOrBlank()
            val displayLabel = if (hasTotp) {
                "${cred.username} • 2FA"
            } else {
                cred.username.ifBlank { "Connexion" }
            }
            fillView.setTextViewText(com.dravetro.app.R.id.autofill_item_title, cred.title)
            fillView.setTextViewText(com.dravetro.app.R.id.autofill_item_username, displayLabel)

            val datasetBuilder = Dataset.Builder(fillView)
            if (usernameId != null && !cred.username.isNullOrBlank()) {
                datasetBuilder.setValue(usernameId!!, AutofillValue.forText(cred.username), fillView)
            }
            if (passwordId != null && !cred.passwordPlaintext.isNullOrBlank()) {
                datasetBuilder.setValue(
                    passwordId!!,
                    AutofillValue.forText(cred.passwordPlaintext),
                    fillView
                )
            }
            responseBuilder.addDataset(datasetBuilder.build())
        }
        // The caller attaches this response to the result intent and finishes the activity.
        return responseBuilder.build()
    }

    internal fun cancelAndFinish() {
        // A canceled result with no data tells the framework that authentication produced no
        // response.
        setResult(RESULT_CANCELED)
        finish()
    }
}
