/*
 * Keeps one JournalEntry per job id in a JSON file, written again after every change, so an
 * attempt's state outlives a crash. The file is written to a temp file beside it and renamed, so a
 * crash while writing leaves the last whole journal.
 */
package com.veldavio.agent.core

import java.io.File
import java.time.Instant
import org.json.JSONArray

class JobJournal(private val file: File) {
    private val entries = LinkedHashMap<String, JournalEntry>()

    init {
        if (file.exists()) {
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) {
                val entry = JournalEntry.parse(array.getJSONObject(i))
                entries[entry.jobId] = entry
            }
        }
    }

    @Synchronized fun get(jobId: String): JournalEntry? = entries[jobId]

    @Synchronized fun getAll(): List<JournalEntry> = entries.values.toList()

    /** Starts a record for a new attempt, replacing any earlier one for the job. */
    @Synchronized fun begin(jobId: String, attemptId: String): JournalEntry {
        val entry = JournalEntry(jobId, attemptId, JournalState.LEASING)
        entries[jobId] = entry
        save()
        return entry
    }

    /** Moves [entry] to [state], applies [change] to it and saves. */
    @Synchronized fun update(
        entry: JournalEntry,
        state: JournalState,
        change: (JournalEntry) -> Unit = {},
    ) {
        entry.state = state
        change(entry)
        entry.updatedAt = Instant.now()
        entries[entry.jobId] = entry
        save()
    }

    @Synchronized fun remove(jobId: String) {
        if (entries.remove(jobId) != null) save()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONArray(entries.values.map { it.toJson() }).toString())
        if (!tmp.renameTo(file)) throw java.io.IOException("Could not write ${file.path}")
    }
}
