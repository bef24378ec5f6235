/*
 * Generic Room writes for DAOs. Insert overwrites any row with the same primary key, while update
 * aborts on a conflict.
 */
package com.github.shadowsocks.wpdnjs.room

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseRoomDao<T> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: T)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(obj: T)

    @Delete
    fun delete(obj: T)
}
