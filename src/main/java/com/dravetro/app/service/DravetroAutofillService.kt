/*
 * Answers Android autofill fill and save requests for a credential vault, reading the most recent
 * fill context's view structure through AutofillStructureParser. A fill request gets no response
 * when no credential fields are found. It gets an unlock entry when the vault is locked or no
 * repository exists. Otherwise it gets one dataset per matched credential, built on serviceScope.
 * A save request stores the entered username and password as a new Credential, but only while the
 * vault is unlocked. Both kinds of fill response share attachSaveInfo, which lets the system offer
 * a save once the user submits the form.
 */
package com.dravetro.app.service

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.util.Log
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

import com.dravetro.app.DravetroApp
import com.dravetro.app.R
import com.dravetro.app.autofill.AutofillAuthActivity
import com.dravetro.app.domain.model.Credential

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * System-level Android Autofill Framework integration.
 */
class DravetroAutofillService : AutofillService() {

    companion object {
        private const val TAG = "DravetroAutofillService"
        /**
         * Request code of the unlock PendingIntent; with FLAG_CANCEL_CURRENT each new locked
         * response replaces the previous intent registered under this code.
         */
        private const val AUTH_REQUEST_CODE = 4001
    }

    /**
     * IO dispatcher for repository work; the SupervisorJob keeps one failing request from
     * cancelling the scope for later requests.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback
    ) {
        // 1. Synchronous cancellation check
        if (cancellationSignal.isCanceled) {
            // An already-cancelled request returns without calling the callback at all.
            Log.d(TAG, "onFillRequest: Request cancelled by system")
            return
        }
        // This listener only logs; coroutines launched further down are not stopped by it.
        cancellationSignal.setOnCancelListener {
            Log.d(TAG, "onFillRequest: OS cancellation signal received")
        }

        val contexts = request.fillContexts
        // With no fill contexts there is nothing to parse, and onSuccess(null) tells the framework
        // there are no suggestions.
        if (contexts.isEmpty()) {
            callback.onSuccess(null)
            return
        }

        // Traverse target application structure
        val latestContext = contexts.last()
        // The last context is the newest screen state, so its structure holds the fields the user
        // is on now.
        val structure = latestContext.structure

        // 2. Parse target using clean layer
        val parsed = AutofillStructureParser.parse(structure)
        Log.d(TAG, "onFillRequest: Parsed package=${parsed.targetPackage}, domain=${parsed.webDomain}, userNode=${parsed.usernameField != null}, passNode=${parsed.passwordField != null}")

        // Forms the parser reports as having no credential fields get a null response.
        if (!parsed.hasCredentialsFields) {
            callback.onSuccess(null)
            return
        }

        val isUnlocked = DravetroApp.sessionManager.isUnlocked()
        val credentialRepo = DravetroApp.credentialRepository

        // A missing repository is handled the same way as a locked vault, so no credential is read
        // in either case.
        if (!isUnlocked || credentialRepo == null) {
            // Vault locked: offer an authentication entry instead of datasets
            if (parsed.passwordField != null) {
                // The unlock entry is offered only when a password field exists; username-only
                // screens get no response while locked.
                callback.onSuccess(buildLockedAuthResponse(parsed))
            } else {
                callback.onSuccess(null)
            }
            return
        }

        // Match active credentials against the target in the service scope
        serviceScope.launch {
            try {
                // Active credentials are loaded on every fill request and then filtered against
                // the page's web domain or package.
                val activeCreds = credentialRepo.getAllActive()
                val suggestions = AutofillTargetMatcher.findMatches(
                    credentials = activeCreds,
                    webDomain = parsed.webDomain,
                    packageName = parsed.targetPackage
                )

                val responseBuilder = FillResponse.Builder()
                suggestions.forEach { credential ->
                    val hasTotp = !credential.totpSecretPlaintext.isNullOrBlank()
                    // For example, username "ana" with a TOTP secret shows "ana • 2FA"; a blank
                    // username without TOTP shows "Connexion".
                    val listText = if (hasTotp) "${credential.username} • 2FA" else credential.username.ifBlank { "Connexion" }

                    // One presentation per suggested credential
                    val presentation = RemoteViews(packageName, R.layout.autofill_dataset_item).apply {
                        setTextViewText(R.id.autofill_item_title, credential.title)
                        setTextViewText(R.id.autofill_item_username, listText)
                    }

                    val datasetBuilder = Dataset.Builder(presentation)

                    // Compile explicit values bound to corresponding AutofillIds
                    parsed.usernameField?.let { uField ->
                        if (credential.username.isNotBlank()) {
                            // Blank values are skipped, so a field is never overwritten with an
                            // empty string.
                            datasetBuilder.setValue(uField.autofillId, AutofillValue.forText(credential.username), presentation)
                        }
                    }

                    parsed.passwordField?.let { pField ->
                        if (credential.passwordPlaintext.isNotBlank()) {
                            datasetBuilder.setValue(pField.autofillId, AutofillValue.forText(credential.passwordPlaintext), presentation)
                        }
                    }

                    // Datasets keep the order returned by findMatches, which is the order the user
                    // sees.
                    responseBuilder.addDataset(datasetBuilder.build())
                }

                val hasSaveInfo = attachSaveInfo(responseBuilder, parsed)
                // With no dataset and no save info there is nothing to offer, and build() throws.
                callback.onSuccess(if (suggestions.isEmpty() && !hasSaveInfo) null else responseBuilder.build())
            } catch (e: Exception) {
                Log.e(TAG, "Error building autofill response", e)
                // Any exception in matching or building is reported through onFailure with its
                // message, which may be null.
                callback.onFailure(e.message)
            }
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val fillContexts = request.fillContexts
        if (fillContexts.isEmpty()) {
            callback.onSuccess()
            return
        }

        val latestContext = fillContexts.last()
        val structure = latestContext.structure
        val parsed = AutofillStructureParser.parse(structure)

        // Values are trimmed; a missing field or value becomes "".
        val username = parsed.usernameField?.currentValue?.trim() ?: ""
        val password = parsed.passwordField?.currentValue?.trim() ?: ""

        // A blank password still gets onSuccess, so the system sees the request as handled even
        // though nothing is stored.
        if (password.isBlank()) {
            Log.d(TAG, "onSaveRequest: No password entered; skipping save")
            callback.onSuccess()
            return
        }

        val pageDomain = parsed.webDomain
        val suggestedTitle = if (!pageDomain.isNullOrBlank()) {
            // Capitalises only the first character: "example.com" becomes "Example.com".
            // Locale.ROOT keeps the case mapping independent of the device language.
            pageDomain.substring(0, 1).uppercase(Locale.ROOT) + pageDomain.substring(1)
        } else {
            // Falls back to the package name, then to "Saved Login" when both are missing or
            // blank.
            parsed.targetPackage.takeIf { !it.isNullOrBlank() } ?: "Saved Login"
        }

        val credentialRepo = DravetroApp.credentialRepository
        val isUnlocked = DravetroApp.sessionManager.isUnlocked()

        if (credentialRepo != null && isUnlocked) {
            serviceScope.launch {
                try {
                    val credential = Credential(
                        title = suggestedTitle,
                        username = username,
                        passwordPlaintext = password,
                        url = parsed.webDomain ?: parsed.targetPackage?.let { "android://$it" }
                    )
                    credentialRepo.saveCredential(credential)
                    Log.d(TAG, "onSaveRequest: Credential successfully saved for $suggestedTitle")
                    callback.onSuccess()
                } catch (e: Exception) {
                    Log.e(TAG, "onSaveRequest: Failed to persist credential", e)
                    callback.onFailure(e.message)
                }
            }
        } else {
            // While locked, the save is reported as a success but nothing is stored.
            callback.onSuccess()
        }
    }

    /**
     * Builds a response that hides datasets behind AutofillAuthActivity and passes it the target
     * and field ids as extras.
     */
    internal fun buildLockedAuthResponse(parsed: ParsedAutofillStructure): FillResponse {
        val authIntent = Intent(this, AutofillAuthActivity::class.java).apply {
            putExtra("com.dravetro.app.extra.PACKAGE_NAME", parsed.targetPackage)
            putExtra("com.dravetro.app.extra.WEB_DOMAIN", parsed.webDomain)
            putExtra("com.dravetro.app.extra.USERNAME_ID", parsed.usernameField?.autofillId)
            putExtra("com.dravetro.app.extra.PASSWORD_ID", parsed.passwordField?.autofillId)
        }

        // FLAG_IMMUTABLE stops the receiver from changing the intent's extras.
        val authIntentSender = PendingIntent.getActivity(
            this,
            AUTH_REQUEST_CODE,
            authIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ).intentSender

        val presentation = RemoteViews(packageName, R.layout.autofill_auth_item).apply {
            setTextViewText(R.id.autofill_auth_text, getString(R.string.autofill_unlock_vault))
        }

        // Authentication covers every field id that exists; tapping the presentation launches the
        // intent sender.
        val responseBuilder = FillResponse.Builder()
            .setAuthentication(
                arrayOfNotNull(parsed.usernameField?.autofillId, parsed.passwordField?.autofillId),
                authIntentSender,
                presentation
            )

        attachSaveInfo(responseBuilder, parsed)
        return responseBuilder.build()
    }

    /** Returns whether save info was attached, which needs a password field. */
    internal fun attachSaveInfo(builder: FillResponse.Builder, parsed: ParsedAutofillStructure): Boolean {
        val passwordId = parsed.passwordField?.autofillId
        if (passwordId != null) {
            // The password field is required and the username field is optional, so a save can
            // trigger with only a password typed.
            val saveType = SaveInfo.SAVE_DATA_TYPE_PASSWORD or SaveInfo.SAVE_DATA_TYPE_USERNAME
            val requiredIds = arrayOf(passwordId)
            val optionalIds = arrayOfNotNull(parsed.usernameField?.autofillId)

            // setOptionalIds is called only when a username id exists, never with an empty array.
            val saveInfo = SaveInfo.Builder(saveType, requiredIds).let { sb ->
                if (optionalIds.isNotEmpty()) {
                    sb.setOptionalIds(optionalIds)
                } else {
                    sb
                }
            }.build()

            builder.setSaveInfo(saveInfo)
        }
        return passwordId != null
    }

    /**
     * Drops null ids so only fields that were found reach the framework.
     */
    private fun arrayOfNotNull(vararg ids: AutofillId?): Array<AutofillId> =
        ids.filterNotNull().toTypedArray()
}
