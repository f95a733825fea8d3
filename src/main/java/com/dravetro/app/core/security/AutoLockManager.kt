/*
 * Tracks whether the vault is locked and decides when to lock it from elapsed inactivity, driven
 * by lifecycle start and stop events routed to onAppForegrounded and onAppBackgrounded. State
 * changes go through methods synchronized on this instance. lock() is the path that sets isLocked,
 * clears the session manager and fires the callback. The manager starts locked with
 * lastActiveTimestamp at 0, so shouldLock reports true until unlock() is called.
 */
package com.dravetro.app.core.security

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dravetro.app.domain.security.VaultSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gère le verrouillage automatique du coffre-fort.
 *
 * Surveille les transitions arrière-plan/premier-plan et le temps d'inactivité.
 * Quand le seuil est dépassé, déclenche le verrouillage via le callback.
 */
class AutoLockManager(
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
    private val sessionManager: VaultSessionManager? = null,
    private val onLockCallback: (() -> Unit)? = null
) : DefaultLifecycleObserver {

    /** Délai de verrouillage automatique. */
    var timeout: AutoLockTimeout = AutoLockTimeout.AFTER_1_MIN

    /** Timestamp de la dernière activité utilisateur. */
    var lastActiveTimestamp: Long = 0L
        // The getter is synchronized on the instance, so reads see the values written by the
        // synchronized methods.
        @Synchronized get
        private set

    /** Indique si l'application est actuellement en arrière-plan. */
    var isAppInBackground: Boolean = false
        @Synchronized get
        private set

    /** Flag indiquant si le coffre-fort est actuellement verrouillé. */
    private val _isLocked = MutableStateFlow(true)
    val isLocked: StateFlow<Boolean> = _isLocked.asStateFlow()

    @Synchronized
    fun unlock() {
        // Stamping the time starts the inactivity window; without it, a timestamp of 0 would make
        // shouldLock return true at the first check.
        lastActiveTimestamp = timeProvider()
        _isLocked.value = false
    }

    @Synchronized
    fun lock() {
        _isLocked.value = true
        // Both collaborators are optional; when they are null, only the flag changes.
        sessionManager?.clearSession()
        onLockCallback?.invoke()
    }

    /** Déclenche le verrouillage immédiat de l'application. */
    @Synchronized
    fun lockVault() {
        lock()
    }

    /** Appelé quand l'app repasse au premier plan. */
    @Synchronized
    fun onAppForegrounded() {
        isAppInBackground = false
        // A timeout that ran out while the app was in the background locks here; otherwise the
        // window restarts now. Example: with AFTER_1_MIN, backgrounded at 10_000 and foregrounded
        // at 75_000, elapsed is 65_000 >= 60_000, so the vault locks.
        if (shouldLock()) {
            lock()
        } else {
            lastActiveTimestamp = timeProvider()
        }
    }

    /** Appelé quand l'app passe en arrière-plan. */
    @Synchronized
    fun onAppBackgrounded() {
        isAppInBackground = true
        lastActiveTimestamp = timeProvider()
        // Only IMMEDIATELY locks when going to the background; other timeouts are checked later
        // through shouldLock.
        if (timeout == AutoLockTimeout.IMMEDIATELY) {
            lock()
        }
    }

    /** Met à jour le timestamp d'activité. */
    @Synchronized
    fun onUserInteraction() {
        // Interaction while locked does not refresh the timestamp, so it cannot extend a session
        // that is already locked.
        if (!_isLocked.value) {
            lastActiveTimestamp = timeProvider()
        }
    }

    /** Vérifie si le coffre-fort doit être verrouillé selon les critères courants. */
    @Synchronized
    fun shouldLock(): Boolean {
        // S'il est déjà verrouillé logiquement, on renvoie toujours vrai pour forcer le verrouillage de l'interface
        if (_isLocked.value) return true

        if (timeout == AutoLockTimeout.NEVER) return false
        // IMMEDIATELY locks on going to the background only, never during foreground use.
        if (timeout == AutoLockTimeout.IMMEDIATELY) return isAppInBackground
        // A zero timestamp means no activity was ever stamped (fresh or reset state), so it counts
        // as expired.
        if (lastActiveTimestamp == 0L) return true

        val elapsed = timeProvider() - lastActiveTimestamp
        return elapsed >= timeout.durationMillis
    }

    /** Réinitialise le gestionnaire et verrouille le coffre-fort. */
    @Synchronized
    fun reset() {
        lastActiveTimestamp = 0L
        isAppInBackground = false
        lock()
    }

    // ---- Callbacks DefaultLifecycleObserver ----

    override fun onStart(owner: LifecycleOwner) {
        onAppForegrounded()
    }

    override fun onStop(owner: LifecycleOwner) {
        onAppBackgrounded()
    }

    // ---- Préréglages de verrouillage ----

    enum class AutoLockTimeout(val durationMillis: Long) {
        IMMEDIATELY(0L),
        AFTER_1_MIN(60_000L),
        AFTER_5_MIN(5 * 60_000L),
        AFTER_15_MIN(15 * 60_000L),
        AFTER_30_MIN(30 * 60_000L),
        NEVER(Long.MAX_VALUE);

        companion object {
            /**
             * Maps a stored ordinal back to a preset; any value outside 0..5, including negatives,
             * falls back to AFTER_1_MIN.
             */
            fun fromOrdinal(ordinal: Int): AutoLockTimeout =
                entries.getOrElse(ordinal) { AFTER_1_MIN }
        }
    }
}
