/*
 * Puts the device identifier on the clipboard and opens a WhatsApp chat link whose prefilled
 * message is that same identifier. Both steps run on each invocation, clipboard first, so the user
 * can either send the message or paste the identifier elsewhere.
 */
package com.dravetro.app.ui.vault

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Action d'ouverture de WhatsApp avec l'identifiant de l'appareil pré-rempli
 * dans le message.
 *
 * === Comment ? ===
 * 1. Écrit l'identifiant dans le ClipboardManager.
 * 2. Lance un Intent ACTION_VIEW sur l'URL wa.me avec l'identifiant encodé.
 *
 * @param clipboard Le gestionnaire de presse-papier Compose.
 * @param deviceId L'identifiant de l'appareil à inclure dans le message WhatsApp.
 * @param context Le contexte Android pour lancer l'Intent.
 */
internal class OpenWhatsAppWithIdAction(
    private val clipboard: ClipboardManager,
    private val deviceId: String,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        // Mettre l'identifiant aussi dans le presse-papier
        clipboard.setText(AnnotatedString(deviceId))
        // Uri.encode percent-escapes the identifier, so characters such as spaces, '&' or '#' stay
        // inside the text query parameter instead of splitting the URL.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/10000000000?text=${Uri.encode(deviceId)}")
        )
        // Launches the view intent from the Context given at construction, and whatever app
        // handles the link opens it.
        context.startActivity(intent)
    }
}
