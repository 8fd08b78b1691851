/*
 * Checks silent sync from end to end: scheduleSilentSync writes a pending envelope file and
 * schedules job 42019, the job posts sales and audits to a local CloudSyncService, and
 * consumeSyncedResults returns and clears the synced ids. The tests also cover partial failure,
 * rows queued during a post, cancelling with empty lists, and malformed or missing files. Each
 * test starts its own server, which @After closes.
 */
package com.zensadex.dukamobile

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.os.Handler
import android.os.Looper
import cloudsync.CloudSyncService
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SilentSyncTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val cloud = CloudSyncService()
    private val pendingFile = File(activity.filesDir, "pending_silent_sync.json")
    private val sales = """[{"receiptNumber":"R1","total":5},{"receiptNumber":"R2","total":7}]"""
    private val audits = """[{"eventId":"E1","action":"SALE"}]"""

    @After
    fun stopCloud() = cloud.close()

    private fun schedule(baseUrl: String = cloud.baseUrl, salesJson: String = sales, auditsJson: String = audits) =
        activity.call(
            "silent_sync", "scheduleSilentSync",
            "tenantId" to " t1 ", "deviceId" to "d1", "cloudBaseUrl" to baseUrl,
            "pendingSalesJson" to salesJson, "pendingAuditsJson" to auditsJson,
        )

    private fun consume() = activity.call("silent_sync", "consumeSyncedResults").value

    @Test
    fun uploadReachesTheCloudAndIsConsumed() {
        assertEquals(true, schedule().value)
        val job = activity.runScheduledSyncJob()

        assertEquals(setOf("R1", "R2"), cloud.sales("t1").keys)
        assertEquals(setOf("E1"), cloud.events("t1").keys)
        // lastHeaders hold only the headers of the last stored request, so these checks apply to
        // whichever post was stored last.
        assertEquals("MOBILE", cloud.lastHeaders!!.getFirst("X-Device-Type"))
        assertEquals("d1", cloud.lastHeaders!!.getFirst("X-Device-Id"))
        // Ids come back in posting order, and after consuming, a second call would return empty
        // lists.
        assertEquals(mapOf("receipts" to listOf("R1", "R2"), "auditIds" to listOf("E1")), consume())
        // The envelope file is deleted once every row has been uploaded.
        assertFalse(pendingFile.exists())
        assertTrue(job.isJobFinished)
        assertFalse(job.isRescheduleNeeded)
    }

    @Test
    fun failedPostKeepsItsQueueAndAsksForReschedule() {
        // Under the extra path prefix the server answers 404 to both posts, so nothing is stored
        // and the file keeps both lists unchanged.
        schedule(baseUrl = cloud.baseUrl + "/prefix")
        assertTrue(activity.runScheduledSyncJob().isRescheduleNeeded)
        val kept = JSONObject(pendingFile.readText())
        assertEquals(JSONArray(sales).toString(), kept.getJSONArray("sales").toString())
        assertEquals(JSONArray(audits).toString(), kept.getJSONArray("audits").toString())

        // Sales and audits are independent: the stand-in refuses an event without eventId.
        schedule(auditsJson = """[{"action":"SALE"}]""")
        // The audit row has no eventId, so the server's getString throws JSONException and it
        // answers 400; the sales are accepted and leave the file, while the audit stays.
        assertTrue(activity.runScheduledSyncJob().isRescheduleNeeded)
        val left = JSONObject(pendingFile.readText())
        assertEquals(0, left.getJSONArray("sales").length())
        assertEquals(1, left.getJSONArray("audits").length())
        // Sales posted again are stored once each, because the server keys them by receiptNumber.
        assertEquals(setOf("R1", "R2"), cloud.sales("t1").keys)
    }

    @Test
    fun rowsQueuedWhileThePostRunsStayQueued() {
        schedule(auditsJson = "[]")
        val newer = """[{"receiptNumber":"R1","total":5},{"receiptNumber":"R2","total":7},{"receiptNumber":"R3","total":9}]"""
        // beforeAnswer runs on the server thread and blocks until the posted schedule has run,
        // which happens when runJob's waitFor idles the main looper, so the new envelope is
        // written while the post is still in flight.
        cloud.beforeAnswer = {
            val written = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post { schedule(salesJson = newer); written.countDown() }
            written.await()
        }
        activity.runScheduledSyncJob()
        val left = JSONObject(pendingFile.readText())
        // Only the rows that were posted are removed: R1 and R2 go, and R3, queued during the
        // post, stays.
        assertEquals("""[{"receiptNumber":"R3","total":9}]""", left.getJSONArray("sales").toString())
        // The first post carried no audits, so E1, queued by the second schedule, is left
        // untouched.
        assertEquals(JSONArray(audits).toString(), left.getJSONArray("audits").toString())
    }

    @Test
    fun scheduleWritesTheEnvelopeAndJobAndEmptyListsCancel() {
        val scheduler = activity.getSystemService(JobScheduler::class.java)!!
        schedule()
        val envelope = pendingFile.readText()
        val written = JSONObject(envelope)
        assertEquals("t1", written.getString("tenantId"))
        assertEquals("d1", written.getString("deviceId"))
        assertEquals(cloud.baseUrl, written.getString("cloudBaseUrl"))
        assertEquals(2, written.getJSONArray("sales").length())
        assertEquals(1, written.getJSONArray("audits").length())
        val job = scheduler.getPendingJob(42019)!!
        assertEquals(SilentSyncJobService::class.java.name, job.service.className)
        // The job may run on any network and is persisted, so it survives a reboot.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)

        // Malformed sales JSON answers SCHEDULE_SYNC_FAILED and leaves the earlier envelope and
        // job in place.
        assertEquals("SCHEDULE_SYNC_FAILED", schedule(salesJson = "[oops").errorCode)
        assertEquals(envelope, pendingFile.readText())
        assertTrue(scheduler.getPendingJob(42019) != null)

        // Two empty lists delete the envelope and cancel job 42019.
        schedule(salesJson = "[]", auditsJson = "[]")
        assertFalse(pendingFile.exists())
        assertNull(scheduler.getPendingJob(42019))
    }

    @Test
    fun consumeTrimsDropsBlanksAndNullsAndEmptiesTheFiles() {
        // The null and blank entries are dropped and " R2 " is trimmed, giving [R1, R2].
        File(activity.filesDir, "synced_silent_receipts.json").writeText("""["R1", null, "", " R2 "]""")
        // An unreadable audits file yields an empty list, and the file is still deleted.
        File(activity.filesDir, "synced_silent_audits.json").writeText("not json")
        assertEquals(mapOf("receipts" to listOf("R1", "R2"), "auditIds" to emptyList<String>()), consume())
        assertFalse(File(activity.filesDir, "synced_silent_audits.json").exists())
        // The second call returns empty lists because the first one deleted both files.
        assertEquals(mapOf("receipts" to emptyList<String>(), "auditIds" to emptyList<String>()), consume())
    }

    @Test
    fun jobRules() {
        // With no envelope file, the job finishes without asking for a reschedule.
        val noPendingFile = runJob(SilentSyncJobService::class.java)
        assertTrue(noPendingFile.isJobFinished)
        assertFalse(noPendingFile.isRescheduleNeeded)

        // A blank tenantId ends the job without a reschedule and leaves the file byte for byte as
        // written.
        val blankTenant = """{"tenantId":" ","cloudBaseUrl":"${cloud.baseUrl}","sales":$sales}"""
        pendingFile.writeText(blankTenant)
        assertFalse(runJob(SilentSyncJobService::class.java).isRescheduleNeeded)
        assertEquals(blankTenant, pendingFile.readText())

        // An existing ["R1"] merged with the new R1 and R2 gives ["R1","R2"], so ids already
        // recorded are not added twice.
        File(activity.filesDir, "synced_silent_receipts.json").writeText("""["R1"]""")
        schedule()
        activity.runScheduledSyncJob()
        assertEquals("""["R1","R2"]""", File(activity.filesDir, "synced_silent_receipts.json").readText())
    }
}
