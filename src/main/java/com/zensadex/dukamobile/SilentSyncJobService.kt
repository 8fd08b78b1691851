package com.zensadex.dukamobile

import android.app.job.JobParameters
import android.app.job.JobService
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Background upload of pending silent sales and audit events.
 *
 * **Concurrency / safety:** Pending payloads live in [PENDING_FILE_NAME]; all read/write to that
 * file must hold [FILE_LOCK]. Successfully POSTed receipt numbers and audit event ids are appended
 * to the synced files.
 *
 * **POST state machine:** Each of sales and audits is independent. If sales succeed we drop
 * the sent sales from the pending file; if audits fail, only audits stay queued. The job asks to be
 * rescheduled when either POST fails or an error occurs.
 */
class SilentSyncJobService : JobService() {

    /**
     * A single thread runs overlapping starts of this service instance one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** The thread ends once the runs already started finish. */
    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    override fun onStartJob(params: JobParameters): Boolean {
        executor.execute {
            var needsReschedule = false
            try {
                // The pending file is only read under the lock; the POSTs below run outside it, so
                // other writers wait just for file I/O and not for the network.
                val pending = synchronized(FILE_LOCK) {
                    val pendingFile = File(filesDir, PENDING_FILE_NAME)
                    // A missing file ends the run with no reschedule; the finally block still
                    // calls jobFinished.
                    if (!pendingFile.exists()) return@synchronized null
                    JSONObject(pendingFile.readText(Charsets.UTF_8))
                } ?: return@execute

                val tenantId = pending.optString("tenantId", "").trim()
                val deviceId = pending.optString("deviceId", "").trim()
                val cloudBaseUrl = pending.optString("cloudBaseUrl", "https://sync-service.example")
                    .trimEnd('/')
                val salesArray = pending.optJSONArray("sales") ?: JSONArray()
                val auditsArray = pending.optJSONArray("audits") ?: JSONArray()

                // Without a tenant id nothing is sent and the pending file is left as it is, and
                // the job is not rescheduled.
                if (tenantId.isEmpty()) return@execute

                var remainingSales = salesArray
                var remainingAudits = auditsArray

                if (salesArray.length() > 0) {
                    val salesPayload = JSONObject().apply {
                        put("tenantId", tenantId)
                        put("sales", salesArray)
                    }
                    val ok = postJson(
                        url = "$cloudBaseUrl/api/duka/sync/sales/batch",
                        jsonBody = salesPayload.toString(),
                        tenantId = tenantId,
                        deviceId = deviceId,
                    )
                    if (ok) {
                        val receipts = mutableListOf<String>()
                        for (i in 0 until salesArray.length()) {
                            // Rows that are not objects, or that have no receiptNumber, still
                            // leave the queue after a successful batch; they just aren't recorded
                            // as synced.
                            val row = salesArray.optJSONObject(i) ?: continue
                            val rn = row.optString("receiptNumber", "")
                            if (rn.isNotEmpty()) receipts.add(rn)
                        }
                        appendStringList(SYNCED_RECEIPTS_FILE_NAME, receipts)
                        remainingSales = JSONArray()
                    } else {
                        needsReschedule = true
                    }
                }

                if (auditsArray.length() > 0) {
                    val auditPayload = JSONObject().apply {
                        put("tenantId", tenantId)
                        put("events", auditsArray)
                    }
                    val ok = postJson(
                        url = "$cloudBaseUrl/api/duka/sync/audit",
                        jsonBody = auditPayload.toString(),
                        tenantId = tenantId,
                        deviceId = deviceId,
                    )
                    if (ok) {
                        val eventIds = mutableListOf<String>()
                        for (i in 0 until auditsArray.length()) {
                            val row = auditsArray.optJSONObject(i) ?: continue
                            val eid = row.optString("eventId", "")
                            if (eid.isNotEmpty()) eventIds.add(eid)
                        }
                        appendStringList(SYNCED_AUDITS_FILE_NAME, eventIds)
                        remainingAudits = JSONArray()
                    } else {
                        needsReschedule = true
                    }
                }

                // The file is read again under the lock, so rows queued while the POSTs ran stay:
                // a queue that posted loses only this run's rows, a failed one is kept whole, and
                // the file is deleted once both are empty.
                synchronized(FILE_LOCK) {
                    val pendingFile = File(filesDir, PENDING_FILE_NAME)
                    val current = if (pendingFile.exists()) {
                        JSONObject(pendingFile.readText(Charsets.UTF_8))
                    } else {
                        JSONObject()
                    }
                    remainingSales = unposted(current.optJSONArray("sales"), salesArray, remainingSales)
                    remainingAudits = unposted(current.optJSONArray("audits"), auditsArray, remainingAudits)
                    if (remainingSales.length() == 0 && remainingAudits.length() == 0) {
                        if (pendingFile.exists()) pendingFile.delete()
                    } else {
                        pendingFile.writeText(
                            current.apply {
                                put("sales", remainingSales)
                                put("audits", remainingAudits)
                            }.toString(),
                            Charsets.UTF_8,
                        )
                    }
                }
            } catch (e: Exception) {
                needsReschedule = true
            } finally {
                jobFinished(params, needsReschedule)
            }
        }
        // Returning true tells JobScheduler the work continues on the executor, and the finally
        // block always calls jobFinished, whatever the outcome.
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule a job stopped before it finished.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    private fun postJson(
        url: String,
        jsonBody: String,
        tenantId: String,
        deviceId: String,
    ): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 12000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("X-Tenant-Id", tenantId)
                setRequestProperty("X-Device-Type", "MOBILE")
                // The header is omitted rather than sent empty when no device id is stored.
                if (deviceId.isNotEmpty()) {
                    setRequestProperty("X-Device-Id", deviceId)
                }
            }
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(jsonBody)
            }
            val code = connection.responseCode
            // Only 2xx counts as success; any other status, or any exception, returns false and
            // the caller asks for a reschedule.
            code in 200..299
        } catch (e: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * The rows of the pending file's [queue] left after this run: all of them when [kept] is the
     * queue a failed POST kept, else those that are not among the [sent] rows.
     */
    private fun unposted(queue: JSONArray?, sent: JSONArray, kept: JSONArray): JSONArray {
        if (queue == null || kept.length() > 0) return queue ?: JSONArray()
        val posted = (0 until sent.length()).map { sent.opt(it).toString() }.toSet()
        val left = (0 until queue.length()).map { queue.opt(it) }.filter { it.toString() !in posted }
        return JSONArray(left)
    }

    private fun appendStringList(fileName: String, items: List<String>) {
        if (items.isEmpty()) return
        synchronized(FILE_LOCK) {
            val file = File(filesDir, fileName)
            // An unreadable synced file is treated as empty and is then overwritten with only the
            // new ids.
            val array = if (file.exists()) {
                try {
                    JSONArray(file.readText(Charsets.UTF_8))
                } catch (e: Exception) {
                    JSONArray()
                }
            } else {
                JSONArray()
            }
            // The set keeps ids unique, so a batch posted again after a partial failure adds no
            // duplicates.
            val set = mutableSetOf<String>()
            for (i in 0 until array.length()) {
                set.add(array.optString(i))
            }
            for (item in items) {
                if (set.add(item)) {
                    array.put(item)
                }
            }
            file.writeText(array.toString(), Charsets.UTF_8)
        }
    }

    companion object {
        const val JOB_ID = 42019

        /** The pending silent-sync envelope on disk. */
        const val PENDING_FILE_NAME = "pending_silent_sync.json"

        /** Receipt numbers already POSTed successfully. */
        const val SYNCED_RECEIPTS_FILE_NAME = "synced_silent_receipts.json"

        /** Audit event ids already POSTed successfully. */
        const val SYNCED_AUDITS_FILE_NAME = "synced_silent_audits.json"

        /**
         * The lock lives in the companion, so every instance and caller shares the same monitor.
         */
        val FILE_LOCK = Object()
    }
}
