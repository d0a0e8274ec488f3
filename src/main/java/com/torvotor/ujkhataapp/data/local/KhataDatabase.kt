/*
 * Opens one Room database per user id, caches it for reuse and upgrades older files to version 5
 * through a chain of migrations. Callers go through forUser, which builds the database on first
 * use for a uid and hands back the same instance afterwards. Room runs the migrations in sequence
 * from the file's stored version, so a version 2 file passes through 2→3, 3→4 and 4→5. The
 * extension functions at the end convert between Room entities and model classes. Child models
 * lack some parent ids, so their toEntity functions take those ids as parameters. Invoice line,
 * old-gold and payment lists are stored as JSON text.
 */
package com.torvotor.ujkhataapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.MetalRate
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.ShopRecord
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.SubEntry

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
abstract class KhataDatabase : RoomDatabase() {
    abstract fun dao(): KhataDao

    companion object {
        /**
         * Nothing in this class removes entries, so the first instance built for a uid is returned
         * for every later call with that uid.
         */
        private val instances = mutableMapOf<String, KhataDatabase>()

        /**
         * Locking on the map makes the check-and-build step atomic; without it two threads could
         * each build a separate database over the same file. applicationContext keeps the cached
         * instance from holding on to an Activity.
         */
        fun forUser(context: Context, uid: String): KhataDatabase = synchronized(instances) {
            instances.getOrPut(uid) {
                // The file name embeds the uid, e.g. uid "abc" gives khata_abc.db, so each account
                // reads and writes its own file.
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

/**
 * Adds item detail columns to entries; NOT NULL columns need defaults so existing rows get '' for
 * text, 0 for weight and 1 for pieces.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE entries ADD COLUMN itemType TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE entries ADD COLUMN weightGrams REAL NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE entries ADD COLUMN purity TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE entries ADD COLUMN pieces INTEGER NOT NULL DEFAULT 1")
        db.execSQL("ALTER TABLE entries ADD COLUMN photoId TEXT NOT NULL DEFAULT ''")
    }
}

/**
 * Existing sub-entries get settledAt 0 after the upgrade.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE sub_entries ADD COLUMN settledAt INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Adds a photo column to customers and creates the three shop tables; column names, types, NOT
 * NULL flags and primary keys must match the entity classes, or Room's schema check fails when the
 * database opens.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE customers ADD COLUMN photoId TEXT NOT NULL DEFAULT ''")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `shop_stock` (`id` TEXT NOT NULL, `tagNo` TEXT NOT NULL, " +
                "`name` TEXT NOT NULL, `category` TEXT NOT NULL, `purity` TEXT NOT NULL, " +
                "`grossWeight` REAL NOT NULL, `stoneWeight` REAL NOT NULL, `stoneCharges` REAL NOT NULL, " +
                "`makingType` TEXT NOT NULL, `makingValue` REAL NOT NULL, `wastagePercent` REAL NOT NULL, " +
                "`huid` TEXT NOT NULL, `pieces` INTEGER NOT NULL, `costPrice` REAL NOT NULL, " +
                "`supplier` TEXT NOT NULL, `photoId` TEXT NOT NULL, `status` TEXT NOT NULL, " +
                "`soldInvoiceId` TEXT NOT NULL, `notes` TEXT NOT NULL, `time` INTEGER NOT NULL, " +
                "`updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `shop_invoices` (`id` TEXT NOT NULL, `number` INTEGER NOT NULL, " +
                "`kind` TEXT NOT NULL, `customerName` TEXT NOT NULL, `customerPhone` TEXT NOT NULL, " +
                "`customerAddress` TEXT NOT NULL, `customerGstin` TEXT NOT NULL, " +
                "`linesJson` TEXT NOT NULL, `oldGoldJson` TEXT NOT NULL, `paymentsJson` TEXT NOT NULL, " +
                "`discount` REAL NOT NULL, `gstPercent` REAL NOT NULL, `notes` TEXT NOT NULL, " +
                "`time` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
        )
        // purity is the primary key, which is why upsertRates replaces rather than duplicates a
        // rate for the same purity.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `shop_rates` (`purity` TEXT NOT NULL, " +
                "`ratePerGram` REAL NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`purity`))"
        )
    }
}

/** Adds the shop_records table, indexed by kind. */
val MIGRATION_4_5 = object : Migration(4, 5) {
    // The index name follows Room's index_<table>_<column> pattern, which Room compares against
    // the entity's declared index when validating the migrated schema.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `shop_records` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                "`data` TEXT NOT NULL, `photoId` TEXT NOT NULL, `time` INTEGER NOT NULL, " +
                "`updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_shop_records_kind` ON `shop_records` (`kind`)")
    }
}

// ---------- Mapping ----------

fun CustomerEntity.toModel() = Customer(id, customerName, customerTown, number, email, address, notes, isActive, time, updatedAt, photoId)
/**
 * Mapping is positional, so both sides must list fields in the same order; swapping two parameters
 * of the same type, such as two Strings, would silently swap values without a compile error.
 */
fun Customer.toEntity() = CustomerEntity(id, customerName, customerTown, number, email, address, notes, isActive, time, updatedAt, photoId)

fun EntryEntity.toModel() =
    Entry(id, amount, jewellery, cross, notes, time, updatedAt, itemType, weightGrams, purity, pieces, photoId)

/**
 * The Entry model carries no customer id, so the caller supplies the parent customer when storing
 * it.
 */
fun Entry.toEntity(customerId: String) = EntryEntity(
    id, customerId, amount, jewellery, cross, notes, time, updatedAt,
    itemType, weightGrams, purity, pieces, photoId
)

fun SubEntryEntity.toModel() = SubEntry(id, amount, interestRate, compoundingMonths, cross, notes, time, updatedAt, settledAt)

/**
 * Both parent ids come from the caller, since the SubEntry model holds neither.
 */
fun SubEntry.toEntity(customerId: String, entryId: String) =
    SubEntryEntity(id, customerId, entryId, amount, interestRate, compoundingMonths, cross, notes, time, updatedAt, settledAt)

fun PaymentEntity.toModel() = Payment(id, subEntryId, amount, note, time)

/**
 * The Payment model keeps subEntryId but not customerId or entryId, which are passed in here.
 */
fun Payment.toEntity(customerId: String, entryId: String) =
    PaymentEntity(id, customerId, entryId, subEntryId, amount, note, time)

fun StockEntity.toModel() = StockItem(
    id, tagNo, name, category, purity, grossWeight, stoneWeight, stoneCharges, makingType,
    makingValue, wastagePercent, huid, pieces, costPrice, supplier, photoId, status,
    soldInvoiceId, notes, time, updatedAt
)

fun StockItem.toEntity() = StockEntity(
    id, tagNo, name, category, purity, grossWeight, stoneWeight, stoneCharges, makingType,
    makingValue, wastagePercent, huid, pieces, costPrice, supplier, photoId, status,
    soldInvoiceId, notes, time, updatedAt
)

/**
 * The three JSON columns are decoded through ShopJson on every read and re-encoded in toEntity
 * below.
 */
fun InvoiceEntity.toModel() = Invoice(
    id, number, kind, customerName, customerPhone, customerAddress, customerGstin,
    ShopJson.linesFromJson(linesJson), ShopJson.oldGoldFromJson(oldGoldJson),
    ShopJson.paymentsFromJson(paymentsJson), discount, gstPercent, notes, time, updatedAt
)

fun Invoice.toEntity() = InvoiceEntity(
    id, number, kind, customerName, customerPhone, customerAddress, customerGstin,
    ShopJson.linesToJson(lines), ShopJson.oldGoldToJson(oldGold),
    ShopJson.paymentsToJson(payments), discount, gstPercent, notes, time, updatedAt
)

fun RecordEntity.toModel() = ShopRecord(id, kind, data, photoId, time, updatedAt)
fun ShopRecord.toEntity() = RecordEntity(id, kind, data, photoId, time, updatedAt)

/**
 * MetalRate is keyed by purity on both sides, matching the shop_rates primary key.
 */
fun RateEntity.toModel() = MetalRate(purity, ratePerGram, updatedAt)
fun MetalRate.toEntity() = RateEntity(purity, ratePerGram, updatedAt)
