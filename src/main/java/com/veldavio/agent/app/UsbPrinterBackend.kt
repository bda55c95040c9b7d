/*
 * Finds USB devices that expose a printer-class interface, gives each a display name, and streams
 * print jobs to them. devices() builds the name-to-device map that listPrinters and submit both
 * key on, so a name listed to the user must still match when the job is submitted. submit opens
 * the device, claims the printer interface and wraps its bulk OUT endpoint in an OutputStream that
 * sends in chunks. It then hands the request, the opened PDF stream and that output stream to
 * Pjl.write. Job states are kept in memory by document name and read back by jobState.
 */
package com.veldavio.agent.app

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.veldavio.agent.core.Pjl
import com.veldavio.agent.core.PrintNotStartedException
import com.veldavio.agent.core.PrintRequest
import com.veldavio.agent.core.PrinterBackend
import com.veldavio.agent.core.PrinterInfo
import com.veldavio.agent.core.PrinterStatus
import com.veldavio.agent.core.SpoolerJobState
import com.veldavio.agent.core.SubmitResult
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * Prints to printers attached over USB: any device with a printer-class
 * interface (class 7), fed through that interface's bulk OUT endpoint.
 */
class UsbPrinterBackend(context: Context, private val prefs: PrinterPrefs) : PrinterBackend {

    private val usb = context.getSystemService(UsbManager::class.java)
    /**
     * Keyed by document name, so a second job with the same document name overwrites the first
     * one's state.
     */
    private val jobs = ConcurrentHashMap<String, SpoolerJobState>()
    /**
     * The first successful submit returns "usb-1", the next "usb-2", and so on.
     */
    private val ids = AtomicInteger(1)

    /** name -> device, for every printer-class device plugged in right now. */
    fun devices(): Map<String, UsbDevice> {
        // Sorting by bus path fixes the order, so when two devices share a name, the one first in
        // path order keeps the plain name and later ones get the suffix.
        val found = usb.deviceList.values
            .filter { d -> (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER } }
            .sortedBy { it.deviceName }
        val out = LinkedHashMap<String, UsbDevice>()
        for (d in found) {
            var name = baseName(d)
            if (out.keys.any { it.equals(name, ignoreCase = true) }) {
                // Two units with the same name: the bus path tells them apart.
                name = "$name (${d.deviceName.split('/').takeLast(2).joinToString("/")})"
            }
            out[name] = d
        }
        return out
    }

    fun hasPermission(d: UsbDevice) = usb.hasPermission(d)

    override fun listPrinters(): List<PrinterInfo> =
        devices().mapNotNull { (name, device) ->
            val caps = prefs.caps(name, true)
            if (!caps.enabled) return@mapNotNull null
            PrinterInfo(
                name, true, caps.color, caps.duplex,
                if (usb.hasPermission(device)) PrinterStatus.READY else PrinterStatus.OFFLINE,
                caps.sizes,
            )
        }

    @Throws(PrintNotStartedException::class, IOException::class)
    override fun submit(request: PrintRequest): SubmitResult {
        val device = devices()[request.printerName]
            ?: throw PrintNotStartedException("USB printer is not connected")
        if (!usb.hasPermission(device)) {
            throw PrintNotStartedException("USB printer is not allowed yet: open the app and tap Allow")
        }
        val (intf, out) = bulkOut(device)
            ?: throw PrintNotStartedException("This USB device has no printer data channel")
        val conn = usb.openDevice(device)
            ?: throw PrintNotStartedException("Could not open the USB printer")
        // Decides which exception a failed transfer raises: once any byte has gone out, part of
        // the job may already have printed.
        var sentAny = false
        try {
            if (!conn.claimInterface(intf, true)) {
                // In use right now; no byte has gone out yet.
                throw PrintNotStartedException("USB printer is busy")
            }
            val sink = object : OutputStream() {
                private val one = ByteArray(1)
                override fun write(b: Int) { one[0] = b.toByte(); write(one, 0, 1) }
                override fun write(b: ByteArray, off: Int, len: Int) {
                    var pos = off
                    val end = off + len
                    while (pos < end) {
                        val chunk = min(CHUNK, end - pos)
                        // The caller's array is passed as is only when one chunk covers all of it
                        // from index 0; otherwise the slice is copied. A 40 KiB write goes out as
                        // 16, 16 and 8 KiB transfers.
                        val buf = if (pos == 0 && chunk == b.size) b else b.copyOfRange(pos, pos + chunk)
                        val n = conn.bulkTransfer(out, buf, chunk, TIMEOUT_MS)
                        if (n <= 0) {
                            if (!sentAny) throw PrintNotStartedException("Printer did not accept data (is it on and loaded?)")
                            throw IOException("USB transfer stopped part-way")
                        }
                        sentAny = true
                        // Advances by the count actually sent, so after a short transfer the
                        // remainder goes out on the next pass.
                        pos += n
                    }
                }
            }
            // Set before writing, so jobState reports PRINTING while the transfer runs.
            jobs[request.documentName] = SpoolerJobState.PRINTING
            FileInputStream(request.pdf).use { Pjl.write(request, it, sink) }
            jobs[request.documentName] = SpoolerJobState.COMPLETED
            return SubmitResult("usb-" + ids.getAndIncrement())
        } catch (e: PrintNotStartedException) {
            jobs.remove(request.documentName)
            throw e
        } catch (e: Exception) {
            jobs[request.documentName] = SpoolerJobState.UNKNOWN
            throw e
        } finally {
            conn.releaseInterface(intf)
            conn.close()
        }
    }

    /**
     * Only documentName is used for the lookup; printerName and spoolerJobId play no part.
     */
    override fun jobState(printerName: String, spoolerJobId: String?, documentName: String) =
        jobs[documentName] ?: SpoolerJobState.NOT_FOUND

    /**
     * Returns the first bulk OUT endpoint found on the first printer-class interface that has one,
     * or null if none does.
     */
    private fun bulkOut(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until d.interfaceCount) {
            val intf = d.getInterface(i)
            if (intf.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
            for (e in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT) return intf to ep
            }
        }
        return null
    }

    companion object {
        private const val CHUNK = 16 * 1024
        /**
         * Applies to each chunk transfer separately, not to the whole job.
         */
        private const val TIMEOUT_MS = 20_000

        fun baseName(d: UsbDevice): String {
            // Reading these strings can throw, and any failure falls back to the ID form below.
            val label = runCatching { listOfNotNull(d.manufacturerName, d.productName).joinToString(" ").trim() }.getOrNull().orEmpty()
            // For example, vendor 0x04b8 with product 0x0005 gives "printer 04b8:0005".
            val name = label.ifBlank { "printer %04x:%04x".format(d.vendorId, d.productId) }
            return "USB: ${name.take(60)}"
        }
    }
}
