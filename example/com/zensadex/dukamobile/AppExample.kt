// Example: one run of the app with the host's part done here. Robolectric launches MainActivity as
// the launcher would, this code calls each channel as the Dart side would, runs job 42019 as
// JobScheduler would and hands the app a network, then prints what comes back. It asserts nothing
// and is not part of the plain test run: README gives its command.
package com.zensadex.dukamobile

import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import cloudsync.CloudSyncService
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppExample {
    /**
     * An error code comes first, then notImplemented, and only otherwise the value is printed, so
     * a refused call prints as "label -> error" followed by its code.
     */
    private fun show(label: String, answer: Answer) = println(
        "$label -> " + (answer.errorCode?.let { "error $it" } ?: if (answer.notImplemented) "notImplemented" else answer.value)
    )

    /**
     * use closes the local server when run returns or throws, so its port is released after the
     * example.
     */
    @Test
    fun run() = CloudSyncService().use { cloud ->
        println("sync service stand-in at ${cloud.baseUrl}")
        // setup() takes the activity through creation, so onCreate has built the engine and
        // configureFlutterEngine has registered the channels before the first call.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get()

        show("updater/openUrl", app.call("updater", "openUrl", "url" to "https://shop.example/update"))
        // nextStartedActivity removes and returns the intent that openUrl queued; its action, data
        // and flags are printed next.
        val started = shadowOf(app).nextStartedActivity
        println("  started ${started.action} ${started.dataString} flags=0x${Integer.toHexString(started.flags)}")

        show(
            "silent_sync/scheduleSilentSync",
            app.call(
                "silent_sync", "scheduleSilentSync",
                "tenantId" to "shop-1", "deviceId" to "till-7", "cloudBaseUrl" to cloud.baseUrl,
                "pendingSalesJson" to """[{"receiptNumber":"R-1001","total":1500},{"receiptNumber":"R-1002","total":250}]""",
                "pendingAuditsJson" to """[{"eventId":"EV-1","action":"SALE_CREATED"}]""",
            ),
        )
        // Job 42019 exists only after scheduleSilentSync has run; with the order swapped,
        // getPendingJob returns null and the !! throws.
        val job = app.runScheduledSyncJob()
        println("  job 42019 ran: reschedule=${job.isRescheduleNeeded}")
        // The server keys rows by receiptNumber and eventId, so a complete upload prints [R-1001,
        // R-1002] and [EV-1].
        println("  the service holds sales ${cloud.sales("shop-1").keys} and events ${cloud.events("shop-1").keys}")
        show("silent_sync/consumeSyncedResults", app.call("silent_sync", "consumeSyncedResults"))

        show("audio/playBeep", app.call("audio", "playBeep"))

        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The images directory is not created here; the new/dir case in ChannelsTest expects
        // saveAsJpeg to create missing parent directories.
        val jpeg = File(app.filesDir, "images/receipt.jpg")
        show("image/saveAsJpeg", app.call("image", "saveAsJpeg", "bytes" to png, "outputPath" to jpeg.path, "quality" to 84))
        println("  ${jpeg.path}: ${jpeg.length()} bytes")

        // Listening comes first, because the callbacks fed below only reach the list once onListen
        // has registered the network callback.
        val events = app.listenToConnectivity()
        val network = ShadowNetwork.newInstance(1)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        for (callback in shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks) {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, internet)
        }
        // Connectivity events are read only after the main looper has run, as ChannelsTest also
        // does before its check.
        shadowOf(app.mainLooper).idle()
        println("connectivity events -> $events")

        // Destroying the activity is expected to unregister its network callback, which
        // ChannelsTest asserts.
        controller.destroy()
        println("activity destroyed")
    }
}
