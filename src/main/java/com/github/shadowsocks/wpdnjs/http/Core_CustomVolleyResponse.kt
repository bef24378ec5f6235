/*
 * Receives a Core_CustomVolley request's string body, or its VolleyError on failure.
 */
package com.github.shadowsocks.wpdnjs.http

import com.android.volley.VolleyError

interface Core_CustomVolleyResponse {
    fun response(response: String)
    fun error(volleyError: VolleyError)
}
