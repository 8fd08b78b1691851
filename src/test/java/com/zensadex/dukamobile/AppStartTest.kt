/*
 * Launches MainActivity once and checks that the manifest declares the sync job service and that
 * every channel answers: an unknown method gives notImplemented, and each known method gives its
 * expected answer when arguments are bad or missing.
 */
package com.zensadex.dukamobile

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchReadsTheManifestAndOpensFiveChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("com.zensadex.dukamobile", activity.packageName)
        val service = activity.packageManager
            .getServiceInfo(ComponentName(activity, SilentSyncJobService::class.java), 0)
        // JobScheduler only binds a job service that is protected by BIND_JOB_SERVICE.
        assertEquals("android.permission.BIND_JOB_SERVICE", service.permission)

        for (channel in listOf("updater", "silent_sync", "audio", "image")) {
            assertTrue(channel, activity.call(channel, "noSuchMethod").notImplemented)
        }
        assertTrue(activity.call("updater", "openUrl", "url" to "http://x").errorCode != null)
        assertTrue(activity.call("silent_sync", "consumeSyncedResults").value is Map<*, *>)
        assertTrue(activity.call("audio", "playBeep").done)
        assertEquals(false, activity.call("image", "saveAsJpeg").value)
        // listen uses getValue, so this throws if no connectivity stream handler was registered,
        // which makes it the check for the fifth channel.
        activity.listenToConnectivity()
    }
}
