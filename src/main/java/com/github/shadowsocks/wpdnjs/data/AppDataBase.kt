/*
 * Wraps one SQLite database file, opened for writing through a nested SQLiteOpenHelper and reached
 * through a lazily created instance bound to the application context. When the file is first
 * created, the helper runs a DDL script read from the app's assets. initDb drops a named table and
 * then runs a second asset DDL script on the same connection.
 */
package com.github.shadowsocks.wpdnjs.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.comm.Dlog
import java.io.IOException

class AppDataBase(private val m_Context: Context) {

    companion object {
        val DEF_TABLE_NAME_TB_FAVICON_MANAGE : String = "tb_favicon_manage";
        val DEF_TB_FAVICON_MANAGE_COLUMN_NAME_PACKAGE_NAME : String = "package_name";
        val DEF_TB_FAVICON_MANAGE_COLUMN_NAME_IDX : String = "idx";

        private var _instance : AppDataBase? = null;
        fun getInstance() : AppDataBase {
            if(_instance == null) {
                // Created on the first call from CommFunc.getApplication(), which must already
                // return non-null at that point.
                _instance = AppDataBase(CommFunc.getApplication()!!);
            } // if
            return _instance!!;
        }
    } // companion object

    private val DEF_DB_ERROR_CODE_FAIL_INSERT:Long = -1;

    class DBHelper(context: Context) : SQLiteOpenHelper(context, "AllShop.db", null, version){
        override fun onCreate(db: SQLiteDatabase) {
            try {
                val strAssetData = CommFunc.DataControl.readAssetStrData("sql/favicon_list.ddl");
                Dlog.i("strAssetData : "+strAssetData);
                db.execSQL(strAssetData);

            }catch (e:IOException){
                // A failed asset read is only printed, so the new database is left without the
                // tables from the script.
                e.printStackTrace();
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        companion object {
            private var version : Int = 1;
            fun getVersion(): Int {
                return version;
            }
        }
    }


    private val m_dbHelper = DBHelper(m_Context);
    private val m_db:SQLiteDatabase
    init {
        // Reading writableDatabase opens the file here, so constructing this class triggers
        // onCreate when the database does not yet exist.
        m_db = m_dbHelper.writableDatabase;
    }


    fun initDb(strTableName:String){

        var builder = StringBuilder()
        builder.append("DROP TABLE ")
        builder.append(strTableName)

        m_db.execSQL(builder.toString())

        try {

            val strAssetData = CommFunc.DataControl.readAssetStrData("sql/alarm.ddl");
            m_db.execSQL(strAssetData)

        }catch (e:IOException){
            e.printStackTrace();
        }
    }




}
