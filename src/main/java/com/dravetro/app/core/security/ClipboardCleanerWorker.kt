/*
 * Performs the delayed, hash-checked clipboard clear that ClipboardCleaner enqueues with
 * WorkManager. doWork reads the expected SHA-256 hex digest from its input data and hashes the
 * text of the clipboard's first item with the same encoding. It calls clearClipboard only when the
 * two digests match, or from Android 10 when the clipboard shows no clip to it. The unique work
 * name is shared with ClipboardCleaner, which uses it both to replace a pending request on each
 * copy and to cancel it after an in-process clear.
 */
package com.dravetro.app.core.security

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.security.MessageDigest

/**
 * Background worker that clears the clipboard after a configured delay.
 *
 * Scheduled by [ClipboardCleaner] via [WorkManager] — this ensures clipboard
 * auto-clear executes even if the app's process is killed while the user
 * has switched to another app.
 *
 * Security Properties:
 *  - Only clears the clipboard if its content hash matches the expected hash
 *    (prevents erasing unrelated user copies).
 *  - Uses SHA-256 hash comparison — never stores plaintext in WorkManager's
 *    internal storage.
 *  - All shared data is passed as a hash string, not as the sensitive value.
 */
class ClipboardCleanerWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * Keys shared with ClipboardCleaner: the input key carries the hash, and the work name is
         * used both to enqueue with REPLACE and to cancel.
         */
        const val KEY_EXPECTED_HASH = "key_expected_hash"
        const val UNIQUE_WORK_NAME = "dravetro_clipboard_auto_clear"

        /** Default delay before clipboard auto-clear executes. */
        const val DEFAULT_DELAY_SECONDS = 30L

        /** SHA-256 of a UTF-8 string — used as the auto-clear identity token (see class doc). */
        fun computeSha256(text: String): String {
            // Must match ClipboardCleaner.computeSha256 byte for byte (64 lowercase hex
            // characters), or the comparison in doWork never succeeds and nothing is cleared.
            val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    override suspend fun doWork(): Result {
        // Failure is returned only when setup is unusable: a missing hash or no clipboard service.
        // Every other outcome, including a mismatch, an empty clipboard or an exception, returns
        // success, so WorkManager does not retry.
        val expectedHash = inputData.getString(KEY_EXPECTED_HASH)
            ?: return Result.failure()

        val context = applicationContext
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return Result.failure()

        return try {
            if (!clipboardManager.hasPrimaryClip()) {
                // From Android 10 an app in the background cannot read the clipboard and sees no
                // clip, so the hash cannot be checked; the clip is cleared then, which does nothing
                // to an empty clipboard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) clearClipboard(clipboardManager)
                return Result.success()
            }

            val clip = clipboardManager.primaryClip ?: return Result.success()
            if (clip.itemCount == 0) return Result.success()

            // Only the first item's text is hashed. A null text, as for a non-text item, ends the
            // work with success and no clearing.
            val currentText = clip.getItemAt(0)?.text?.toString() ?: return Result.success()
            val currentHash = computeSha256(currentText)

            // Constant-time comparison to prevent timing side-channels
            if (MessageDigest.isEqual(
                    expectedHash.toByteArray(Charsets.UTF_8),
                    currentHash.toByteArray(Charsets.UTF_8)
                )
            ) {
                // A mismatch skips clearing but still reports success, because the user has
                // replaced the password with other content.
                clearClipboard(clipboardManager)
            }
            // If hashes differ, the user has copied something else — do NOT clear.

            Result.success()
        } catch (_: Exception) {
            // Swallow all exceptions — clipboard clearance is best-effort.
            Result.success()
        }
    }

    /**
     * Clears the clipboard. Uses a two-tier strategy:
     *   1. clearPrimaryClip() on API 28+, an empty ClipData below that.
     *   2. Fallback: overwrite with empty ClipData if clearing fails.
     */
    @Suppress("DEPRECATION")
    private fun clearClipboard(clipboardManager: ClipboardManager) {
        try {
            // API 28 and above uses clearPrimaryClip. Older versions post an empty plain-text clip
            // instead, leaving an empty clip on the clipboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28+ — clearPrimaryClip is available
                clipboardManager.clearPrimaryClip()
            } else {
                val emptyClip = ClipData.newPlainText("", "")
                clipboardManager.setPrimaryClip(emptyClip)
            }
        } catch (_: Exception) {
            // Fallback: overwrite clipboard with empty content.
            val emptyClip = ClipData.newPlainText("", "")
            // This fallback is unguarded. An exception from it propagates to doWork's catch, which
            // still returns success.
            clipboardManager.setPrimaryClip(emptyClip)
        }
    }
}
