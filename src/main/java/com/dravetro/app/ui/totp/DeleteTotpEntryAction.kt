/*
 * Permanently deletes one entry's credential by id. The work is launched on the IO dispatcher in
 * the given scope, so the click returns at once.
 */
package com.dravetro.app.ui.totp

import android.util.Log
import com.dravetro.app.DravetroApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** action de suppression pour une entrée. */
internal class DeleteTotpEntryAction(
    private val scope: CoroutineScope,
    private val entry: TotpEntryUi,
) : () -> Unit {
    override fun invoke() {
        // If there is no repository, the click does nothing.
        val repo = DravetroApp.credentialRepository ?: return
        scope.launch(Dispatchers.IO) {
            try {
                repo.deletePermanently(entry.id)
            } catch (e: Throwable) {
                Log.e("TotpScreen", "Error deleting TOTP entry", e)
            }
        }
    }
}
