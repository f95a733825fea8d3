/*
 * Copies the device identifier to the Compose clipboard and confirms with a short toast. It is
 * written as a function object, so a click handler can take an instance directly.
 */
package com.dravetro.app.ui.vault

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Action de copie de l'identifiant de l'appareil dans le presse-papier,
 * avec toast de confirmation.
 *
 * === Comment ? ===
 * 1. Écrit l'identifiant dans le ClipboardManager.
 * 2. Affiche un Toast "ID copié !" immédiat.
 *
 * @param clipboard Le gestionnaire de presse-papier Compose.
 * @param deviceId L'identifiant de l'appareil à copier.
 * @param context Le contexte Android pour les Toasts.
 */
internal class CopyDeviceIdAction(
    private val clipboard: ClipboardManager,
    private val deviceId: String,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        // Wraps the raw string in an AnnotatedString, the type the Compose
        // ClipboardManager.setText call takes.
        clipboard.setText(AnnotatedString(deviceId))
        // Shown on every invocation right after setText, without checking whether the copy took
        // effect.
        Toast.makeText(context, "ID copié !", Toast.LENGTH_SHORT).show()
    }
}
