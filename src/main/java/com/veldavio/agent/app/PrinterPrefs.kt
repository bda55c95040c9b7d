/*
 * What the shop says each printer can do, set on the app's screen and kept in shared preferences
 * under the printer's name. A printer nobody has set up yet is enabled, black and white, one-sided,
 * with no limit on paper size.
 */
package com.veldavio.agent.app

import android.content.Context

class PrinterPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("printers", Context.MODE_PRIVATE)

    data class Caps(
        val enabled: Boolean = true,
        val color: Boolean = false,
        val duplex: Boolean = false,
        /** null: any size. */
        val sizes: List<String>? = null,
    )

    /** [usb] keeps USB printers apart from any other kind with the same name. */
    fun caps(name: String, usb: Boolean): Caps {
        val key = key(name, usb)
        return Caps(
            enabled = prefs.getBoolean("$key.enabled", true),
            color = prefs.getBoolean("$key.color", false),
            duplex = prefs.getBoolean("$key.duplex", false),
            sizes = prefs.getString("$key.sizes", null)?.split(',')?.filter { it.isNotEmpty() },
        )
    }

    fun set(name: String, usb: Boolean, caps: Caps) {
        val key = key(name, usb)
        prefs.edit()
            .putBoolean("$key.enabled", caps.enabled)
            .putBoolean("$key.color", caps.color)
            .putBoolean("$key.duplex", caps.duplex)
            .putString("$key.sizes", caps.sizes?.joinToString(","))
            .apply()
    }

    private fun key(name: String, usb: Boolean) = (if (usb) "usb:" else "other:") + name
}
