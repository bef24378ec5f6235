package com.github.shadowsocks.wpdnjs.webview.bridge

import java.lang.ref.WeakReference

import kotlin.reflect.KProperty

/**
 * A bridge's link to its screen or web view, held weakly, so the bridges' static fields do not keep
 * a closed web view screen alive.
 */
class WeakLink<T : Any> {
    private var reference = WeakReference<T>(null)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = reference.get()!!

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        reference = WeakReference(value)
    }
}
