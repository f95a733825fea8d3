/*
 * Defines the Room database that holds the credentials table, with two ways to build it.
 * buildEncrypted opens a named on-disk file through the SQLCipher open helper, keyed by the
 * passphrase. buildInMemory opens a database that lives only in memory and is encrypted only when
 * given a non-empty passphrase. Callers reach the queries through credentialDao.
 */
package com.dravetro.app.core.database

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Room database for the Dravetro credential vault.
 * Dual-mode: encrypted (SQLCipher) for production, in-memory for tests.
 */
@Database(
    entities = [CredentialEntity::class],
    version = 1,
    exportSchema = true
)
abstract class DravetroDatabase : RoomDatabase() {

    abstract fun credentialDao(): CredentialDao

    companion object {
        const val DATABASE_NAME = "dravetro_vault.db"

        /**
         * Builds a SQLCipher-encrypted database instance.
         *
         * @param context Application context
         * @param passphrase The database passphrase as a byte array
         * @param databaseName Custom DB name (useful for test isolation)
         */
        fun buildEncrypted(
            context: Context,
            passphrase: ByteArray,
            databaseName: String = DATABASE_NAME
        ): DravetroDatabase {
            // Pre-load SQLCipher native library; failure is only logged
            try {
                // Throwable is caught, so a missing native library, which raises
                // UnsatisfiedLinkError, only logs a warning and the build goes on.
                System.loadLibrary("sqlcipher")
            } catch (e: Throwable) {
                Log.w("DravetroDatabase", "SQLCipher native library pre-load: ${e.message}")
            }

            // An empty passphrase throws IllegalArgumentException here, before any database is
            // opened.
            require(passphrase.isNotEmpty()) { "Database passphrase cannot be empty" }

            val factory = SupportOpenHelperFactory(passphrase)

            // Using the application context keeps the database from holding on to a shorter-lived
            // context. fallbackToDestructiveMigration lets Room drop and recreate the tables,
            // losing stored credentials, when the schema version changes and no migration is
            // given.
            return Room.databaseBuilder(
                context.applicationContext,
                DravetroDatabase::class.java,
                databaseName
            )
                .openHelperFactory(factory)
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Builds an in-memory database (for testing / ephemeral use).
         * Uses SQLCipher if a passphrase is provided.
         *
         * @param context Application context
         * @param passphrase Optional passphrase to use SQLCipher in-memory
         */
        fun buildInMemory(
            context: Context,
            passphrase: ByteArray? = null
        ): DravetroDatabase {
            val builder = Room.inMemoryDatabaseBuilder(
                context.applicationContext,
                DravetroDatabase::class.java
            )

            // A null or empty passphrase leaves the default open helper in place, so the in-memory
            // database is not encrypted.
            if (passphrase != null && passphrase.isNotEmpty()) {
                builder.openHelperFactory(SupportOpenHelperFactory(passphrase))
            }

            // Allow queries on main thread for in-memory DB
            builder.allowMainThreadQueries()

            return builder.build()
        }
    }
}
