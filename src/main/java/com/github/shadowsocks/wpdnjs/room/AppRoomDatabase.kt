package com.github.shadowsocks.wpdnjs.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.github.shadowsocks.wpdnjs.room.vpn.dao.VpnServerDao
import com.github.shadowsocks.wpdnjs.room.vpn.entity.VpnServerEntity

/**
 * Changing the entity requires bumping the version and adding a migration.
 */
@Database(entities = [VpnServerEntity::class], version = 1, exportSchema = false)
abstract class AppRoomDatabase : RoomDatabase() {

    abstract fun vpnServerDao(): VpnServerDao

    companion object {

        @Volatile
        private var INSTANCE: AppRoomDatabase? = null

        fun getInstance(context: Context): AppRoomDatabase? {
            if (INSTANCE == null) {
                // The lock is the Java class: AppRoomDatabase::class gives a new object each time.
                synchronized(AppRoomDatabase::class.java) {
                    // Checked again under the lock, so two first callers build only one database.
                    if (INSTANCE == null) {
                        // The application context keeps this singleton from holding an Activity.
                        INSTANCE = Room.databaseBuilder(context.applicationContext, AppRoomDatabase::class.java, "vpn_manage.db")
                            .build()
                    }
                }
            }
            // Room rejects queries on the main thread unless allowMainThreadQueries is set.
            return INSTANCE
        }
    }
}
