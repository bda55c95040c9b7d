/*
 * The foreground service that keeps the agent running: it builds an AgentWorker for the paired
 * shop with the USB printers, runs it on its own thread, and shows the agent's status in its
 * notification. A revoked pairing is forgotten and the service stops.
 */
package com.veldavio.agent.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.veldavio.agent.core.AgentStatus
import com.veldavio.agent.core.AgentWorker
import com.veldavio.agent.core.HttpAgentApi
import com.veldavio.agent.core.JobJournal
import com.veldavio.agent.core.TicketVerifier
import java.io.File
import java.time.Duration

class AgentService : Service() {
    @Volatile private var stopped = false
    /**
     * Non-null once a worker thread exists, so later start commands do not build a second worker.
     * MainActivity starts this service every time it shows the printer list.
     */
    private var thread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val server = Pairing.get(this, "server")
        val agentId = Pairing.get(this, "agentId")
        // Without a saved server and agent id there is nothing to run, and START_NOT_STICKY keeps
        // the system from restarting the service after this stop.
        if (server == null || agentId == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs on every start; creating a channel again with the same id does not add a second
        // channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        // From API 29 the connected-device foreground type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification(AgentStatus.STARTING),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION, notification(AgentStatus.STARTING))
        }
        if (thread == null) {
            // The token is null if pairing never stored one; a missing public key becomes an empty
            // string.
            val worker = AgentWorker(
                api = HttpAgentApi(server, Pairing.get(this, "agentToken")),
                printers = UsbPrinterBackend(this, PrinterPrefs(this)),
                journal = JobJournal(File(filesDir, "journal.json")),
                verifier = TicketVerifier(Pairing.get(this, "ticketPublicKey").orEmpty()),
                agentId = agentId,
                tempDir = File(cacheDir, "print"),
                heartbeat = Duration.ofSeconds(Pairing.heartbeatSeconds(this).toLong()),
            )
            // Each status change reposts the notification under the same id, so it replaces the
            // one shown.
            worker.onStatus = { status ->
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification(status))
            }
            // Published before the thread starts, so the screen can ask for a printer refresh
            // while the worker is running.
            current = worker
            thread = Thread({
                // The worker is given a check that reads stopped. Once run returns, the worker's
                // final status decides whether the pairing is dropped.
                worker.run { stopped }
                if (worker.status == AgentStatus.REVOKED) {
                    // Clearing removes outletName, so the screen shows pairing again. A later
                    // start also finds no server and stops at once.
                    Pairing.clear(this)
                    stopSelf()
                }
            }, "agent").apply { start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Only signals the worker thread and does not wait for it to end.
        stopped = true
        current = null
        super.onDestroy()
    }

    private fun notification(status: AgentStatus): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(status.name.lowercase().replaceFirstChar { it.uppercase() })
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL = "agent"
        private const val NOTIFICATION = 1

        /** The running worker, so the screen can ask for a fresh printer list. */
        @Volatile var current: AgentWorker? = null
            // Only this service assigns it; other code only reads it.
            private set
    }
}
