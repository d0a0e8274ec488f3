package com.torvotor.ujkhataapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * ONE database per signed-in user.
 * uid is baked into the file name so switching accounts never shows another
 * user's data.
 */
@Database(
    entities = [CustomerEntity::class, EntryEntity::class, SubEntryEntity::class, PaymentEntity::class,
        StockEntity::class, InvoiceEntity::class, RateEntity::class, RecordEntity::class],
    version = 5,
    exportSchema = false
)
/**
 * The version must equal the target of the last registered migration. Without a migration path for
 * a bump, Room fails on open instead of wiping data.
 */
abstract class KhataDatabase : RoomDatabase() {
    abstract fun dao(): KhataDao

    companion object {
        private val instances = mutableMapOf<String, KhataDatabase>()

        /**
         * Locking on the map gives concurrent callers for the same uid one shared instance. Cached
         * instances are never closed or removed.
         */
        fun forUser(context: Context, uid: String): KhataDatabase = synchronized(instances) {
            instances.getOrPut(uid) {
                // applicationContext keeps the cached database from holding an Activity.
                Room.databaseBuilder(
                    context.applicationContext, KhataDatabase::class.java, "khata_$uid.db"
                )
                    // Migrate existing data instead of wiping it.
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                    .build()
            }
        }
    }
}
