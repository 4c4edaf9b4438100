/*
 * Keeps long values by text key in one SQLite table, through an SQLiteOpenHelper at schema version
 * 1. Reads run a PreferenceQuery whose string arguments are set by 1-based index. Writes go
 * through PreferenceInsertAdapter, which compiles one INSERT OR REPLACE statement per entry.
 * Transactions are begun, marked successful and ended on the writable database, in that order.
 */
package com.chartboost.heliumsdk.impl

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper

/**
 * The preference store: one table of long values by key. A null [name] opens an in-memory
 * database.
 */
class PreferenceDatabase(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The key is the primary key, so a key has at most one row, and IF NOT EXISTS makes a
        // repeated create harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun assertNotMainThread() {
        check(!Looper.getMainLooper().isCurrentThread) {
            "Cannot access database on the main thread since it may potentially lock the UI for a long period of time."
        }
    }

    fun query(q: PreferenceQuery): Cursor = readableDatabase.rawQuery(q.sql, q.args)

    fun beginTransaction() = writableDatabase.beginTransaction()

    fun setTransactionSuccessful() = writableDatabase.setTransactionSuccessful()

    /**
     * If setTransactionSuccessful was not called after beginTransaction, the writes made since
     * then are rolled back here.
     */
    fun endTransaction() = writableDatabase.endTransaction()
}

/** A SQL statement with its `?` arguments, bound by 1-based index. */
class PreferenceQuery private constructor(@JvmField val sql: String, argCount: Int) {
    @JvmField var args: Array<String?> = arrayOfNulls(argCount)

    fun bindString(index: Int, value: String) {
        // Index 1 fills args[0]; index 0, or an index above argCount, throws
        // ArrayIndexOutOfBoundsException.
        args[index - 1] = value
    }

    /** Drops the bound values once the query has run. */
    fun release() {
        args.fill(null)
    }

    companion object {
        @JvmStatic
        fun acquire(argCount: Int, sql: String): PreferenceQuery = PreferenceQuery(sql, argCount)
    }
}

class PreferenceEntry(@JvmField val key: String, @JvmField val value: Long?)

/** Writes entries, replacing any row with the same key. */
class PreferenceInsertAdapter(@JvmField val database: PreferenceDatabase, @JvmField val kind: Int) {
    fun insert(entry: PreferenceEntry) {
        val statement = database.writableDatabase.compileStatement(
            "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)"
        )
        try {
            statement.bindString(1, entry.key)
            val value = entry.value
            // A null value stores SQL NULL rather than zero, and REPLACE deletes any existing row
            // for the key before inserting.
            if (value == null) statement.bindNull(2) else statement.bindLong(2, value)
            statement.executeInsert()
        } finally {
            statement.close()
        }
    }
}
