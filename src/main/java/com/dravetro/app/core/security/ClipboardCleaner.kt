/*
 * Places a sensitive string on the system clipboard and later removes it, but only if the
 * clipboard still holds that same string. copyWithAutoClear posts the clip and then arms two
 * independent timers. Both timers are keyed by the text's SHA-256 hex digest: one is a uniquely
 * named WorkManager job run by ClipboardCleanerWorker, and the other, when a scope is given, is a
 * coroutine that calls verifyAndClear on the main thread. verifyAndClear hashes the current first
 * clip item and calls clearNow on a match. clearNow cancels both timers before emptying the
 * clipboard, so a clear from one path stops the other; the only mutable state is
 * scheduledClearJob, which each copy replaces and clearNow resets.
 */
package com.dravetro.app.core.security

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ClipboardCleaner - Zero-Trace Auto-Clear for Password Clipboard Operations
 *
 * Security Design:
 *  - Writes the SENSITIVE flag on Android 13+ to hide clipboard preview
 *  - Schedules auto-clear via DUAL strategy:
 *    1. WorkManager (survives process death) — schedules primary auto-clear job
 *    2. In-process coroutine (for immediate in-session clearing)
 *  - Clears only if the clipboard still contains the ORIGINAL password
 *    (prevents erasing unrelated user copies)
 *  - Uses SHA-256 hash comparison
 */
class ClipboardCleaner(private val context: Context) {

    companion object {
        /** SHA-256 of a UTF-8 string — used as the auto-clear identity token (see class doc). */
        fun computeSha256(input: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            // The digest is always 32 bytes, and each byte becomes two lowercase hex digits (a
            // byte of -1 prints as ff). The result is a 64-character string, and it must match the
            // worker's own computeSha256 output exactly for a comparison to succeed.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Lazy and nullable: if the service lookup yields something other than a ClipboardManager,
     * every public method returns early and does nothing.
     */
    private val clipboardManager: ClipboardManager? by lazy {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    }

    /**
     * Handle to the in-process clear coroutine from the latest copy. It is cancelled by the next
     * copy and by clearNow, so at most one such coroutine from this instance is pending.
     */
    private var scheduledClearJob: Job? = null

    /**
     * The manifest registers no WorkManager initializer, so the first use initialises it with the
     * default configuration; a WorkManager already set up (for example by a test helper) is kept.
     */
    private fun workManager(): WorkManager {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
        }
        return WorkManager.getInstance(context)
    }

    /**
     * Copy text (as String) to the clipboard with the SENSITIVE flag set (Android 13+),
     * then:
     *  1. Immediately schedules a WorkManager job to auto-clear after [delaySeconds].
     *  2. Also starts an in-process coroutine for immediate clearing while app is open.
     *
     * @param text          The sensitive value to place on the clipboard.
     * @param scope         Optional CoroutineScope tied to ViewModel lifecycle for
     *                      immediate-session clearing (in-process). When null, only
     *                      WorkManager will clear the clipboard.
     * @param delaySeconds  Number of seconds before auto-clear. Defaults to 30.
     * @param label         Clipboard label shown to the user (generic — no password info).
     */
    fun copyWithAutoClear(
        text: String,
        scope: CoroutineScope? = null,
        delaySeconds: Int = 30,
        label: String = "Dravetro Password"
    ) {
        // With no clipboard service, nothing is copied and neither timer is armed.
        val manager = clipboardManager ?: return

        // Cancel any previously scheduled in-process clear job
        scheduledClearJob?.cancel()

        // Build the clip
        val clip = ClipData.newPlainText(label, text)

        // ── Android 13+ : Apply IS_SENSITIVE flag to hide clipboard preview ──
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val bundle = PersistableBundle()
            bundle.putBoolean(
                ClipDescription.EXTRA_IS_SENSITIVE,
                true
            )
            // The extras are attached to the clip's description before setPrimaryClip below, so
            // the flag is part of the clip that gets posted.
            clip.description.extras = bundle
        }

        // Copy to system clipboard
        manager.setPrimaryClip(clip)

        // Compute hash — identity token for this auto-clear
        val expectedHash = computeSha256(text)

        // ── Strategy 1: WorkManager (guaranteed execution, survives process death) ──
        scheduleWorkManagerClear(expectedHash, delaySeconds.toLong())

        // ── Strategy 2: In-process coroutine (immediate clearing while app is open) ──
        if (scope != null) {
            // Storing the job lets a later copy or clearNow cancel it. If the caller's scope is
            // cancelled first, only the WorkManager job remains.
            scheduledClearJob = scope.launch {
                // delaySeconds is an Int multiplied by a Long, so the product is a Long: 30 gives
                // 30_000 ms.
                delay(delaySeconds * 1_000L)
                withContext(Dispatchers.Main) {
                    // Runs on the main dispatcher whatever the scope's dispatcher is. It checks
                    // the same hash that the worker received, so a clip the user replaced in the
                    // meantime is left alone.
                    verifyAndClear(expectedHash)
                }
            }
        }
    }

    /**
     * Convenience overload for [CharArray] sensitive values.
     * Converts to [String] internally — callers MUST zero-out the [CharArray]
     * themselves after this call returns.
     */
    fun copyWithAutoClear(
        chars: CharArray,
        scope: CoroutineScope? = null,
        delaySeconds: Int = 30,
        label: String = "Dravetro Password"
    ) {
        copyWithAutoClear(
            text = String(chars),
            scope = scope,
            delaySeconds = delaySeconds,
            label = label
        )
    }

    /**
     * Schedule a WorkManager job that will auto-clear the clipboard after [delaySeconds].
     * The worker verifies the clipboard hash before clearing.
     */
    private fun scheduleWorkManagerClear(expectedHash: String, delaySeconds: Long) {
        try {
            val workManager = workManager()

            val inputData = Data.Builder()
                .putString(ClipboardCleanerWorker.KEY_EXPECTED_HASH, expectedHash)
                .build()

            val clearRequest = OneTimeWorkRequest.Builder(ClipboardCleanerWorker::class.java)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setInputData(inputData)
                .build()

            // REPLACE under one fixed name means each copy cancels any pending job. For example,
            // copying A and then B ten seconds later leaves a single job that fires 30 s after B
            // and checks only B's hash. Any exception from obtaining WorkManager or enqueueing is
            // swallowed here.
            workManager.enqueueUniqueWork(
                ClipboardCleanerWorker.UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                clearRequest
            )
        } catch (e: Exception) {
            // WorkManager scheduling failure is non-fatal; in-process coroutine
            // (Strategy 2) still provides coverage.
        }
    }

    /**
     * Reads the current clipboard, hashes its contents, and compares with [expectedHash].
     * Only clears the clipboard if the hashes match — ensuring user copies are not erased.
     */
    fun verifyAndClear(expectedHash: String) {
        val manager = clipboardManager ?: return

        try {
            if (!manager.hasPrimaryClip()) return

            val clip = manager.primaryClip ?: return
            // Each early return leaves the clipboard untouched. This covers no clip, a clip with
            // no items, and a first item whose text is null.
            if (clip.itemCount == 0) return

            // Only item 0 is compared; any further items in the clip are ignored.
            val currentText = clip.getItemAt(0)?.text?.toString() ?: return
            val currentHash = computeSha256(currentText)

            // Use constant-time comparison to avoid timing side-channels
            if (MessageDigest.isEqual(
                    expectedHash.toByteArray(Charsets.UTF_8),
                    currentHash.toByteArray(Charsets.UTF_8)
                )
            ) {
                // clearNow also cancels the unique WorkManager job, so a match here stops the
                // worker from running later.
                clearNow()
            }
            // If hashes differ, the user has copied something else — do NOT clear.
        } catch (_: Exception) {
            // Swallow exceptions — clipboard clearance is a best-effort operation.
        }
    }

    /**
     * Unconditionally clears the clipboard and cancels any pending auto-clear.
     *
     * Uses clearPrimaryClip() on API 28+ and an empty ClipData below that; if clearing
     * fails, the clipboard is overwritten with an empty ClipData instead.
     */
    fun clearNow() {
        // No hash is compared here, so whatever is on the clipboard is erased, including a newer
        // copy made by the user.
        val manager = clipboardManager ?: return

        // Cancel the in-process coroutine to prevent a duplicate clear attempt
        scheduledClearJob?.cancel()
        scheduledClearJob = null

        // Cancel the pending WorkManager job too
        try {
            // Cancelling by the shared unique name removes whichever clear request is currently
            // enqueued, regardless of which copy scheduled it.
            workManager().cancelUniqueWork(ClipboardCleanerWorker.UNIQUE_WORK_NAME)
        } catch (_: Exception) {
            // Best-effort cancellation
        }

        try {
            // Below API 28 clearing means posting a clip with empty label and text, so the
            // clipboard still holds a clip, just an empty one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28+ — clearPrimaryClip is available
                manager.clearPrimaryClip()
            } else {
                // Pre-API 28 — overwrite with empty clip
                val emptyClip = ClipData.newPlainText("", "")
                manager.setPrimaryClip(emptyClip)
            }
        } catch (_: Exception) {
            // ── Fallback: overwrite clipboard with empty content ──
            val emptyClip = ClipData.newPlainText("", "")
            // This second attempt is not wrapped in a try. An exception thrown here leaves
            // clearNow, and when clearNow is called from verifyAndClear, that method's catch
            // absorbs it.
            manager.setPrimaryClip(emptyClip)
        }
    }
}
