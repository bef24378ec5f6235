// Stand-in for the VPN core library's Profile: the fields the app sets.
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""
    var route = "all"
}
