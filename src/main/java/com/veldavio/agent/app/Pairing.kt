/*
 * The shop this phone is paired with, kept in private shared preferences: the server address and
 * what pairing returned.
 */
package com.veldavio.agent.app

import android.content.Context
import com.veldavio.agent.core.PairResponse

object Pairing {
    /**
     * A separate "pairing" file from the "printers" file that PrinterPrefs uses, so clear drops
     * the pairing but keeps the printer settings.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    fun save(context: Context, server: String, pair: PairResponse) {
        // apply writes to disk in the background, but a get made right after it already sees the
        // new values.
        prefs(context).edit()
            .putString("server", server)
            .putString("agentId", pair.agentId)
            .putString("agentToken", pair.agentToken)
            .putString("outletName", pair.outletName)
            .putString("ticketPublicKey", pair.ticketPublicKey)
            .putInt("heartbeatSeconds", pair.heartbeatSeconds)
            .apply()
    }

    fun clear(context: Context) = prefs(context).edit().clear().apply()

    fun get(context: Context, key: String): String? = prefs(context).getString(key, null)

    /**
     * Gives 30 seconds when no pairing has stored a value.
     */
    fun heartbeatSeconds(context: Context) = prefs(context).getInt("heartbeatSeconds", 30)
}
