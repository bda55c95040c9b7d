package com.veldavio.agent.app

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.veldavio.agent.core.AgentStatus
import com.veldavio.agent.core.HttpAgentApi
import com.veldavio.agent.core.PrintNotStartedException
import com.veldavio.agent.core.PrintRequest
import com.veldavio.agent.core.PrinterStatus
import com.veldavio.agent.core.SpoolerJobState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopStub

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = ShopStub(0).apply { start() }
    private val base = "http://127.0.0.1:${stub.port()}"

    @After fun stop() = stub.stop()

    /**
     * Polls for up to 10 s, idling the main looper every 20 ms so posts from background threads,
     * such as runOnUiThread after pairing, actually run. The final assert fails the test on
     * timeout.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    /**
     * Flattens the view tree depth-first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun plugPrinter(allowed: Boolean) {
        // One printer-class interface with one bulk endpoint at address 0x01; bit 7 is clear, so
        // the endpoint carries data from host to device.
        val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        val config = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(intf)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 5, 0, 0, 0, "Acme", "Laser", "1.0",
            arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        // allowed sets whether the shadow reports permission for this device.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, allowed)
    }

    @Test fun pairsOnTheScreenAndStartsTheAgent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(activity.window.decorView)
        // Destructuring relies on showPairing adding the server field before the code field.
        val (server, code) = all.filterIsInstance<EditText>()
        server.setText(base)
        code.setText(ShopStub.CODE)
        all.filterIsInstance<Button>().single { it.text == "Pair" }.performClick()
        until { Pairing.get(app, "agentId") == "agent-1" }
        // Checks that the printer list, shown after pairing, started AgentService.
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(views(activity.window.decorView).any { it is TextView && it.text == "Paired with Stub shop" })
    }

    @Test fun serviceRunsTheAgentInTheForegroundAndForgetsARevokedPairing() {
        val pairing = HttpAgentApi(base, null).pair(ShopStub.CODE, "test phone")
        Pairing.save(app, base, pairing)
        // Flags 0 and start id 1.
        val service = Robolectric.buildService(AgentService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val worker = AgentService.current!!
        until { worker.status == AgentStatus.CONNECTED }
        service.destroy()
        // destroy only sets the stop flag, so the test waits for the worker thread to notice it.
        until { worker.status == AgentStatus.STOPPED }
        assertNull(AgentService.current)

        // With a token the stub does not accept, the worker should end as REVOKED. The service
        // then clears the pairing and stops itself.
        Pairing.save(app, base, pairing.copy(agentToken = "revoked"))
        val revoked = Robolectric.buildService(AgentService::class.java).create().startCommand(0, 2)
        until { Pairing.get(app, "agentId") == null }
        assertTrue(shadowOf(revoked.get()).isStoppedBySelf)
    }

    @Test fun printsOnlyToAnAllowedUsbPrinter() {
        val backend = UsbPrinterBackend(app, PrinterPrefs(app))
        val pdf = File.createTempFile("job", ".pdf").apply { writeText("%PDF-1.4 test") }
        val request = PrintRequest("USB: Acme Laser", pdf, "doc", false, false, 1, true, "STANDARD", 1)
        plugPrinter(allowed = false)
        // Without permission the printer is listed as OFFLINE and a submit is refused before
        // anything is printed.
        assertEquals(PrinterStatus.OFFLINE, backend.listPrinters().single().status)
        assertThrows(PrintNotStartedException::class.java) { backend.submit(request) }
        // Plugging the same device again with permission updates it in the shadow manager.
        plugPrinter(allowed = true)
        assertEquals("usb-1", backend.submit(request).spoolerJobId)
        assertEquals(SpoolerJobState.COMPLETED, backend.jobState("", null, "doc"))
    }

    @Test fun printerSettingsOnTheScreenReachThePrinterList() {
        // Saving the pairing before the activity starts makes it open straight on the printer
        // list.
        Pairing.save(app, base, HttpAgentApi(base, null).pair(ShopStub.CODE, "test phone"))
        plugPrinter(allowed = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val boxes = views(activity.window.decorView).filterIsInstance<CheckBox>()
        // Colour starts unticked, so this click turns it on.
        boxes.single { it.text == "Colour" }.performClick()
        // Every size starts ticked because sizes is null, so this click removes A3 and leaves
        // [A4].
        boxes.single { it.text == "A3" }.performClick()
        val printer = UsbPrinterBackend(app, PrinterPrefs(app)).listPrinters().single()
        assertTrue(printer.supportsColor)
        assertEquals(listOf("A4"), printer.sizes)
    }
}
