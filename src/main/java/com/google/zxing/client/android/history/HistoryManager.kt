/*
 * Keeps the scan history in one SQLite table. CaptureActivity adds a row for each decoded result,
 * a later lookup writes the product name onto the newest row for that code, and HistoryActivity
 * reads every row back, newest first. Row ids grow with each insert, and both the update and the
 * read order rely on that.
 */
package com.google.zxing.client.android.history

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.zxing.Result

/**
 * One scan: the decoded code, its barcode format, when it was scanned, and the product name that a
 * lookup found for it ("" until one does).
 */
class HistoryItem(val text: String, val format: String, val timestamp: Long, val details: String)

/**
 * The scan history, one row per scan, in SQLite.
 */
class HistoryManager(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // details defaults to '' so rows inserted without it read back as "" rather than null.
        db.execSQL("CREATE TABLE $TABLE_NAME (" +
            "$ID_COL INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$TEXT_COL TEXT NOT NULL, " +
            "$FORMAT_COL TEXT NOT NULL, " +
            "$TIMESTAMP_COL INTEGER NOT NULL, " +
            "$DETAILS_COL TEXT NOT NULL DEFAULT '')")
    }

    /**
     * Any version change deletes all stored scans and starts a fresh table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun addHistoryItem(result: Result) {
        val values = ContentValues()
        values.put(TEXT_COL, result.text)
        values.put(FORMAT_COL, result.barcodeFormat.toString())
        // The Result's own timestamp in milliseconds, taken when it was decoded rather than when
        // the row is written.
        values.put(TIMESTAMP_COL, result.timestamp)
        // insert reports a failure by returning -1 rather than by throwing.
        writableDatabase.insert(TABLE_NAME, null, values)
    }

    /**
     * Stores the product name on the newest scan of that code.
     */
    fun addHistoryItemDetails(itemID: String, itemDetails: String) {
        val values = ContentValues()
        values.put(DETAILS_COL, itemDetails)
        // The subquery picks the largest id with that text. For example, if rows 3 and 7 both hold
        // "0123", only row 7 gets the name. With no matching row, MAX gives NULL and nothing
        // changes.
        writableDatabase.update(TABLE_NAME, values,
            "$ID_COL = (SELECT MAX($ID_COL) FROM $TABLE_NAME WHERE $TEXT_COL = ?)", arrayOf(itemID))
    }

    /**
     * Every scan, newest first.
     */
    fun buildHistoryItems(): List<HistoryItem> {
        val items = ArrayList<HistoryItem>()
        // Cursor columns 0 to 3 follow the order of this projection; use closes the cursor even if
        // reading fails.
        readableDatabase.query(TABLE_NAME, arrayOf(TEXT_COL, FORMAT_COL, TIMESTAMP_COL, DETAILS_COL),
            null, null, null, null, "$ID_COL DESC").use { cursor ->
            while (cursor.moveToNext()) {
                items.add(HistoryItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3)))
            }
        }
        return items
    }

    companion object {
        const val DATABASE_NAME = "barcode_scanner_history.db"
        /**
         * Raising this makes onUpgrade run, which wipes the history.
         */
        const val DATABASE_VERSION = 1
        const val TABLE_NAME = "history"
        const val ID_COL = "id"
        const val TEXT_COL = "text"
        const val FORMAT_COL = "format"
        const val TIMESTAMP_COL = "timestamp"
        const val DETAILS_COL = "details"
    }
}
