/*
 * Room maps each instance to one vpn_server_list row. The row holds a server's connection
 * settings, country, title, latency and the isUserAdd flag.
 */
package com.github.shadowsocks.wpdnjs.room.vpn.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Ids are supplied by the caller, not generated, so inserting an existing id replaces that row.
 */
@Entity(tableName = "vpn_server_list")
data class VpnServerEntity(  @PrimaryKey(autoGenerate = false) val id: Long,

                             var isUserAdd : Boolean,
                             var countryKind : String,
                             var title : String,
                             var ip : String,
                             var port : Int,
                             var password : String,
                             var method : String,
                             var latency : Int ){
}
