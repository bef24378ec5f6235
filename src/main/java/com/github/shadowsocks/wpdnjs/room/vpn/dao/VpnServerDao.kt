/*
 * Adds queries on the vpn_server_list table to the insert, update and delete inherited from
 * BaseRoomDao. Rows can be selected or deleted by id or by the isUserAdd flag.
 */
package com.github.shadowsocks.wpdnjs.room.vpn.dao

import androidx.room.Dao
import androidx.room.Query
import com.github.shadowsocks.wpdnjs.room.BaseRoomDao
import com.github.shadowsocks.wpdnjs.room.vpn.entity.VpnServerEntity

@Dao
interface VpnServerDao : BaseRoomDao<VpnServerEntity> {

    @Query("SELECT * FROM vpn_server_list")
    fun selectAll() : List<VpnServerEntity>

    @Query("SELECT * FROM vpn_server_list WHERE isUserAdd = :isUserAdd")
    fun selectAllByIsUserAdd(isUserAdd : Boolean) : List<VpnServerEntity>

    @Query("SELECT * FROM vpn_server_list WHERE id = :id")
    fun selectById(id:Long) : VpnServerEntity

    /**
     * Returns the row with the highest id, or null when the table is empty.
     */
    @Query("SELECT * FROM vpn_server_list ORDER BY id DESC LIMIT 1")
    fun getByLastId() : VpnServerEntity?

    @Query("DELETE FROM vpn_server_list WHERE id = :id")
    fun deleteById(id:Long)

    @Query("DELETE FROM vpn_server_list WHERE isUserAdd = :isUserAdd")
    fun deleteByIsUserAdd(isUserAdd : Boolean)

}
