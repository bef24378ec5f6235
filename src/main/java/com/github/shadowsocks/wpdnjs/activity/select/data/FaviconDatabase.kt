/*
 * Keeps a SQLite table of app package names so callers can add, list and remove entries. A lazily
 * built singleton opens one writable connection at construction and reuses it for every query. The
 * nested helper creates the table on first open, with an autoincrement key and a unique package
 * column. Inserts report through a listener instead of a return value, telling a uniqueness
 * rejection, a -1 row id and success apart. Reads turn each row into a FaviconInfoDTO, and deletes
 * match on package name alone.
 */
package com.github.shadowsocks.wpdnjs.activity.select.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.comm.Dlog

import java.io.IOException

class FaviconDatabase(private val m_Context: Context) {
    private val m_dbHelper: DBHelper
    /**
     * Opened once in init and kept for the object's lifetime; no method here closes it.
     */
    private val m_db: SQLiteDatabase
    /**
     * insertOrThrow returns -1 as the row id when an insert fails without throwing.
     */
    private val DEF_DB_ERROR_CODE_FAIL_INSERT = -1L

    init {
        m_dbHelper = DBHelper(m_Context)
        m_db = m_dbHelper.writableDatabase
    }

    /**
     * The version is fixed at 1, so onUpgrade is never called until this number is raised.
     */
    inner class DBHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null,
            1) {
        override fun onCreate(db: SQLiteDatabase) {
            try {
                // The UNIQUE constraint on package_name is what makes the unique branch of
                // insertFaviconInfo reachable.
                val strAssetData = "CREATE TABLE `tb_favicon_manage` (\n\t`idx`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n\t`package_name`\tTEXT UNIQUE\n);"
                Dlog.i("strAssetData : $strAssetData")
                db.execSQL(strAssetData)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    interface InsertListener {
        enum class InsertStatus {
            success, fail, unique
        }

        fun result(insertStatus: InsertStatus, value: Any)
    }

    // insert
    fun insertFaviconInfo(faviconInfoDTO: FaviconInfoDTO, insertListener: InsertListener) {
        val values = ContentValues()
        values.put(DEF_TB_FAVICON_MANAGE_COLUMN_NAME_PACKAGE_NAME, faviconInfoDTO.packageName)

        val insertResult: Long

        try {
            // insertOrThrow raises constraint violations as exceptions, which lets a duplicate
            // package be told apart from other failures.
            insertResult = m_db.insertOrThrow(DEF_TABLE_NAME_TB_FAVICON_MANAGE, null, values)
        } catch (e: SQLiteConstraintException) {
            val msg = e.message!!
            // The exception message text is checked, so inserting "com.example.app" a second time
            // reports unique with the same DTO.
            if (msg.contains("UNIQUE")) {
                insertListener.result(InsertListener.InsertStatus.unique, faviconInfoDTO)
            }
            return
        }

        if (insertResult != DEF_DB_ERROR_CODE_FAIL_INSERT) {
            Dlog.i("success insert : $faviconInfoDTO")
            insertListener.result(InsertListener.InsertStatus.success, faviconInfoDTO)
        } else {
            insertListener.result(InsertListener.InsertStatus.fail, faviconInfoDTO)
        }
    }

    // select
    fun selectFaviconInfoList(): ArrayList<FaviconInfoDTO> {
        Dlog.i("selectAlarmInfo_all ")
        // All-null arguments select every column and row, in no guaranteed order.
        val cursor = m_db.query(DEF_TABLE_NAME_TB_FAVICON_MANAGE, null, null, null, null, null, null)

        val faviconInfoDTOs = ArrayList<FaviconInfoDTO>()
        while (cursor.moveToNext()) {
            val idx = cursor.getInt(cursor.getColumnIndex(DEF_TB_FAVICON_MANAGE_COLUMN_NAME_IDX))
            val packageName = cursor.getString(cursor.getColumnIndex(DEF_TB_FAVICON_MANAGE_COLUMN_NAME_PACKAGE_NAME))
            val faviconInfoDTO = FaviconInfoDTO(idx, packageName)
            Dlog.i("success insert : $faviconInfoDTO")
            faviconInfoDTOs.add(faviconInfoDTO)
        }
        cursor.close()

        return faviconInfoDTOs
    }

    // delete
    fun deleteFaviconInfo(faviconInfoDTO: FaviconInfoDTO): Int {
        Dlog.i("deleteAlarmInfo : $faviconInfoDTO")
        // A null packageName becomes the text "null" through string concatenation. The result is
        // the number of rows removed, which is 0 when nothing matched.
        return m_db.delete(DEF_TABLE_NAME_TB_FAVICON_MANAGE, "$DEF_TB_FAVICON_MANAGE_COLUMN_NAME_PACKAGE_NAME=?", arrayOf(faviconInfoDTO.packageName + ""))
    }

    // drops the given table and recreates the favicon table from the asset DDL
    fun initDb(strTableName:String) {
        // The drop runs before the recreate, and execSQL throws if the named table does not exist,
        // so the asset is never read.
        m_db.execSQL("DROP TABLE $strTableName")
        try {
            m_db.execSQL(CommFunc.DataControl.readAssetStrData("sql/favicon_list.ddl"))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        private val DB_NAME = "safeVisit.db"

        // TABLE
        val DEF_TABLE_NAME_TB_FAVICON_MANAGE = "tb_favicon_manage"

        val DEF_TB_FAVICON_MANAGE_COLUMN_NAME_IDX = "idx"
        val DEF_TB_FAVICON_MANAGE_COLUMN_NAME_PACKAGE_NAME = "package_name"

        private var _instance: FaviconDatabase? = null

        /**
         * The first access builds the database from the application context, and later accesses
         * return that same object.
         */
        val instance: FaviconDatabase
            get() {
                if (_instance == null) {
                    _instance = FaviconDatabase(CommFunc.getApplication())
                }
                return _instance!!
            }
    }
}
