// Stand-in for the VPN core library's inset listener: pads the view by the system bars.
package com.github.shadowsocks.widget

import android.view.View
import android.view.WindowInsets

object ListHolderListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, 0)
        return insets
    }
}
