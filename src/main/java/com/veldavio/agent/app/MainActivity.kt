/*
 * The app's one screen. Unpaired, it asks for the shop's server address and pairing code and pairs
 * this phone. Paired, it starts the agent service, offers Allow USB printers to ask for access to
 * each plugged-in printer, and lists the printers with what each can do.
 */
package com.veldavio.agent.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.veldavio.agent.core.HttpAgentApi
import com.veldavio.agent.core.MediaSizes

class MainActivity : Activity() {
    /**
     * Emptied and filled again by show on each resume and each new intent.
     */
    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The column sits in a ScrollView so a long printer list can scroll.
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    /**
     * Rebuilding here picks up a pairing, a permission or a revocation that changed while the
     * screen was away.
     */
    override fun onResume() {
        super.onResume()
        show()
    }

    /**
     * The PendingIntent built in showPrinters also opens this activity, so a reply to a permission
     * request can arrive here. The safe call does nothing if the service is not running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A printer was plugged in.
        AgentService.current?.refreshPrinters()
        show()
    }

    private fun show() {
        column.removeAllViews()
        // outletName is the sign of a pairing; Pairing.clear removes it when the pairing is
        // revoked.
        val outlet = Pairing.get(this, "outletName")
        if (outlet == null) showPairing() else showPrinters(outlet)
    }

    private fun showPairing() {
        val server = EditText(this).apply { hint = "Server address"; setText("http://") }
        val code = EditText(this).apply { hint = "Pairing code" }
        val message = TextView(this)
        val pair = Button(this).apply { text = "Pair" }
        pair.setOnClickListener {
            // Disabled so one tap sends one request. It is enabled again only on failure, because
            // on success the whole view is replaced.
            pair.isEnabled = false
            val address = server.text.toString().trim()
            val pairingCode = code.text.toString().trim()
            // Pairing is a blocking HTTP call, so it runs off the main thread. The result is
            // handed back with runOnUiThread.
            Thread {
                // There is no token before pairing. runCatching turns any failure, such as a bad
                // address or a server refusal, into the message shown below.
                val result = runCatching { HttpAgentApi(address, null).pair(pairingCode, Build.MODEL) }
                runOnUiThread {
                    // Once the pairing is saved, outletName is set, so show switches to the
                    // printer list.
                    result.onSuccess { Pairing.save(this, address, it); show() }
                        .onFailure { message.text = "Could not pair: ${it.message}"; pair.isEnabled = true }
                }
            }.start()
        }
        listOf(TextView(this).apply { text = "Pair this phone with the shop" }, server, code, pair, message)
            .forEach(column::addView)
    }

    private fun showPrinters(outlet: String) {
        // Starting the service again while it runs only repeats onStartCommand; its thread check
        // keeps a single worker.
        startForegroundService(Intent(this, AgentService::class.java))
        val prefs = PrinterPrefs(this)
        val backend = UsbPrinterBackend(this, prefs)
        val devices = backend.devices()
        column.addView(TextView(this).apply { text = "Paired with $outlet" })
        column.addView(Button(this).apply {
            text = "Allow USB printers"
            setOnClickListener {
                val usb = getSystemService(UsbManager::class.java)
                // FLAG_MUTABLE lets the system add the grant result to this intent. Request code 0
                // is the same for every device.
                val granted = PendingIntent.getActivity(this@MainActivity, 0,
                    Intent(this@MainActivity, MainActivity::class.java), PendingIntent.FLAG_MUTABLE)
                // Only devices that still lack permission are asked, and each one gets its own
                // system prompt.
                devices.values.filterNot(backend::hasPermission).forEach { usb.requestPermission(it, granted) }
            }
        })
        if (devices.isEmpty()) column.addView(TextView(this).apply { text = "No USB printer is plugged in." })
        for ((name, device) in devices) {
            val allowed = if (backend.hasPermission(device)) "" else " (not allowed yet)"
            column.addView(TextView(this).apply { text = name + allowed })
            var caps = prefs.caps(name, true)
            // Every box for a printer shares the captured caps variable. Ticking Colour and then
            // A3 therefore keeps both changes. Each change is saved and the running worker
            // refreshes its printer list.
            fun box(label: String, checked: Boolean, change: (PrinterPrefs.Caps, Boolean) -> PrinterPrefs.Caps) =
                column.addView(CheckBox(this).apply {
                    text = label
                    isChecked = checked
                    setOnCheckedChangeListener { _, on ->
                        caps = change(caps, on)
                        prefs.set(name, true, caps)
                        AgentService.current?.refreshPrinters()
                    }
                })
            box("Use this printer", caps.enabled) { c, on -> c.copy(enabled = on) }
            box("Colour", caps.color) { c, on -> c.copy(color = on) }
            box("Double-sided", caps.duplex) { c, on -> c.copy(duplex = on) }
            for (size in MediaSizes.ALL) {
                // A null sizes means any size, so every size box starts ticked.
                box(size, caps.sizes?.contains(size) ?: true) { c, on ->
                    val sizes = (c.sizes ?: MediaSizes.ALL).filter { it != size } + if (on) listOf(size) else emptyList()
                    c.copy(sizes = MediaSizes.ALL.filter { it in sizes })
                }
            }
        }
    }
}
