/*
 * Renders the biometric unlock switch in settings and handles each toggle: turning it on enrolls
 * biometrics with the session's master key, and turning it off disables them. The switch's checked
 * value comes from the shared biometricEnabled state. Every outcome is reported through the shared
 * snackbar host, using a coroutine launched on the given scope.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import com.dravetro.app.DravetroApp
import com.dravetro.app.R
import com.dravetro.app.core.security.BiometricAuthHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be called inside a lazy list item. The context is cast to FragmentActivity when enrolling,
 * so a non-activity context leads to the unlock snackbar even when the vault is unlocked.
 */
@Composable
fun LazyItemScope.BiometricSwitchItem(
    biometricEnabled: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    SettingsSwitchItem(
        icon = Icons.Default.Fingerprint,
        title = stringResource(R.string.settings_biometric),
        subtitle = stringResource(R.string.settings_biometric_summary),
        checked = biometricEnabled.value,
        onCheckedChange = { enabled ->
            val activity = context as? FragmentActivity
            if (enabled) {
                // Enrollment needs an activity host and the master key of an unlocked vault
                if (activity != null && DravetroApp.sessionManager.isUnlocked()) {
                    // Read only after isUnlocked() has returned true in this same branch.
                    val key = DravetroApp.sessionManager.getMasterEncryptionKey()
                    BiometricAuthHelper.enrollBiometric(
                        activity = activity,
                        mek = key,
                        onSuccess = enableBiometricAction(scope, biometricEnabled, snackbarHostState),
                        onError = { err ->
                            biometricEnabled.value = false
                            scope.launch { snackbarHostState.showSnackbar(err) }
                        }
                    )
                } else {
                    // Nothing in this branch sets biometricEnabled to true, so the switch keeps
                    // showing its current value.
                    scope.launch { snackbarHostState.showSnackbar("Veuillez déverrouiller votre coffre pour enregistrer la biométrie") }
                }
            } else {
                // Disabling needs neither an unlocked vault nor an activity, and the state is
                // cleared only after the helper call.
                BiometricAuthHelper.disableBiometric(context)
                biometricEnabled.value = false
                scope.launch { snackbarHostState.showSnackbar("Biométrie désactivée") }
            }
        }
    )
}
