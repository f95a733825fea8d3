/*
 * Holds the process-wide vault state in the companion object. It lazily creates a session manager
 * and an auto-lock manager, and keeps a nullable database and credential repository that exist
 * only between unlockVault and lockVault. onCreate records the instance, tries to load the
 * SQLCipher native library and registers the auto-lock manager as a process lifecycle observer.
 * unlockVault gives the master key to the session, opens the encrypted database if none is held,
 * builds a repository over its DAO and then marks auto-lock as unlocked; lockVault undoes these
 * steps. Both are @Synchronized on the companion object, so an unlock and a lock never interleave.
 */
package com.dravetro.app

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.dravetro.app.core.database.DravetroDatabase
import com.dravetro.app.core.security.AutoLockManager
import com.dravetro.app.data.repository.CredentialRepositoryImpl
import com.dravetro.app.domain.repository.CredentialRepository
import com.dravetro.app.domain.security.InMemoryVaultSessionManager
import com.dravetro.app.domain.security.VaultSessionManager

/**
 * Application class — initializes critical components on startup.
 * Wires the encrypted database, Session Manager, and Auto-Lock together.
 */
class DravetroApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first because instance is lateinit; reading it before onCreate has run throws
        // UninitializedPropertyAccessException.
        instance = this

        // Pre-load SQLCipher native library early; failures are only logged.
        try {
            // Catching Throwable is needed because a failed native load raises
            // UnsatisfiedLinkError, which is an Error and not an Exception.
            System.loadLibrary("sqlcipher")
        } catch (e: Throwable) {
            Log.w(TAG, "SQLCipher native library init: ${e.message}")
        }

        // Observe app lifecycle for auto-lock
        try {
            // This first access to autoLockManager triggers its lazy creation, which in turn
            // creates sessionManager.
            ProcessLifecycleOwner.get().lifecycle.addObserver(autoLockManager)
        } catch (_: Exception) {
            // Registration failures are ignored
        }
    }

    companion object {
        private const val TAG = "DravetroApp"
        lateinit var instance: DravetroApp
            private set

        // Core singletons — accessed by all modules
        var database: DravetroDatabase? = null
            private set
        var credentialRepository: CredentialRepository? = null
            private set
        /**
         * Default lazy is synchronized, so the process gets exactly one session manager even if
         * two threads race on first access.
         */
        val sessionManager: VaultSessionManager by lazy { InMemoryVaultSessionManager() }
        val autoLockManager: AutoLockManager by lazy { AutoLockManager(sessionManager = sessionManager) }

        /**
         * Initializes the encrypted database and prepares the credential repository
         * with the Master Key.
         *
         * @param context Any application or activity context
         * @param masterKey Master Key used for the session and the database
         */
        @Synchronized
        fun unlockVault(context: Context, masterKey: ByteArray) {
            // Ensure SQLCipher native library is loaded before opening an encrypted database.
            try {
                System.loadLibrary("sqlcipher")
            } catch (e: Throwable) {
                Log.w(TAG, "SQLCipher native library pre-load: ${e.message}")
            }

            // The session receives the key before the database is opened or the repository built,
            // so it is already set when the repository is created.
            sessionManager.setSessionMek(masterKey)

            // The database is opened only when none is held; a second unlock without a lock in
            // between reuses the open one.
            if (database == null) {
                database = DravetroDatabase.buildEncrypted(context.applicationContext, masterKey)
            }

            // A new repository replaces any previous one on every unlock, always bound to the
            // current database's DAO.
            credentialRepository = CredentialRepositoryImpl(
                dao = database!!.credentialDao(),
                sessionManager = sessionManager
            )

            // Auto-lock is told last, only after the database and repository are ready.
            autoLockManager.unlock()
        }


        /**
         * Locks the vault, clears the session and closes the database.
         */
        @Synchronized
        fun lockVault() {
            // Order runs opposite to unlock: auto-lock first, then the session key is cleared,
            // then the repository and database are dropped.
            autoLockManager.lock()
            sessionManager.clearSession()

            // Clear references
            credentialRepository = null
            try {
                // Close failures are swallowed so that the reference is still cleared below and a
                // later unlock opens a fresh database.
                database?.close()
            } catch (_: Exception) {
            }
            database = null
        }
    }
}
