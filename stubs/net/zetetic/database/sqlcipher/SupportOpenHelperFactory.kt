/*
 * Stand-in for SQLCipher's open helper factory, used only by the Robolectric runs (the real
 * library's native code is left off the test classpath). It hands the database to Android's own
 * SQLite through androidx.sqlite's framework factory, so Room runs for real; the file is not
 * encrypted and the passphrase is not used.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

@Suppress("UNUSED_PARAMETER")
class SupportOpenHelperFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    private val framework = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        framework.create(configuration)
}
