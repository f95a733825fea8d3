/*
 * Opens a WhatsApp chat with a fixed order message for the Pro activation key. Unlike the
 * device-ID actions, it touches no clipboard and sends no identifier.
 */
package com.dravetro.app.ui.vault

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Action de commande d'une clé d'activation Dravetro Pro via WhatsApp.
 *
 * === Comment ? ===
 * Lance un Intent ACTION_VIEW sur l'URL wa.me avec le message encodé. Pas d'accès
 * au clipboard nécessaire — le message est dans l'URL.
 *
 * @param context Le contexte Android pour lancer l'Intent.
 */
internal class OrderActivationKeyAction(
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        // Fixed French text, URL-encoded below because it contains spaces, an apostrophe and
        // accented letters.
        val waMessage = "Bonjour A. Dupont, je souhaite commander la clé d'activation Dravetro Pro."
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/10000000000?text=${Uri.encode(waMessage)}")
        )
        // Starts the activity from the Context captured at construction.
        context.startActivity(intent)
    }
}
