/*
 * Plain holder for one favicon table row: key and package name.
 */
package com.github.shadowsocks.wpdnjs.activity.select.data

class FaviconInfoDTO(var idx: Int, var packageName: String?)
