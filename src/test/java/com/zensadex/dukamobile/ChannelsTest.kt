/*
 * Drives each MainActivity channel through the messenger and checks the platform effects through
 * Robolectric shadows: the started intent, the registered network callback, the played tone and
 * the written files. JUnit builds a new instance for each test, so each test gets its own activity
 * from the controller set up in the fields.
 */
package com.zensadex.dukamobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * The controller is kept so that a test can destroy the activity and check what it releases.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun openUrlStartsOnlyHttpsAddresses() {
        assertEquals(true, activity.call("updater", "openUrl", "url" to " https://shop.example/app ").value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.example/app", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Plain http is refused with UNTRUSTED_URL, and the null on the next line shows that no
        // intent was queued.
        assertEquals("UNTRUSTED_URL", activity.call("updater", "openUrl", "url" to "http://shop.example").errorCode)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun connectivitySendsGainsAndUnregisters() {
        val manager = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Listening twice must leave one registered callback, so a second onListen replaces the
        // first registration rather than adding another.
        activity.listenToConnectivity()
        val events = activity.listenToConnectivity()
        assertEquals(1, manager.networkCallbacks.size)

        val callback = manager.networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        callback.onAvailable(network)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        callback.onCapabilitiesChanged(network, internet)
        // Three callbacks must yield exactly two true events, so the capability change without
        // INTERNET sends no false.
        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance())
        // Events are checked only after the main looper has run any deliveries posted to it.
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf(true, true), events)

        // Cancelling the stream must unregister the network callback.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.cancel("com.zensadex.dukamobile/connectivity")
        assertTrue(manager.networkCallbacks.isEmpty())
        // Listening again and then destroying the activity checks that destruction also
        // unregisters the callback.
        activity.listenToConnectivity()
        controller.destroy()
        assertTrue(manager.networkCallbacks.isEmpty())
    }

    @Test
    fun playBeepPlaysAShortBeep() {
        assertEquals(true, activity.call("audio", "playBeep").value)
        // last() takes the most recent tone, so tones played by earlier calls don't matter.
        val tone = ShadowToneGenerator.getPlayedTones().last()
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type())
        // The beep is expected to last exactly 110 ms.
        assertEquals(Duration.ofMillis(110), tone.duration())
    }

    @Test
    fun saveAsJpegWritesClampedJpegsAndRefusesNonImages() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // new/dir doesn't exist yet, so saving there checks that missing parent directories are
        // created.
        val low = File(activity.filesDir, "new/dir/low.jpg")
        val fifty = File(activity.filesDir, "fifty.jpg")
        fun save(bytes: ByteArray?, file: File, quality: Int) =
            activity.call("image", "saveAsJpeg", "bytes" to bytes, "outputPath" to file.path, "quality" to quality).value

        // Quality 30 is expected to be raised to 50: both files must come out byte for byte equal,
        // and the first two bytes must be the JPEG start marker.
        assertEquals(true, save(png, low, 30))
        assertEquals(true, save(png, fifty, 50))
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), low.readBytes().copyOf(2))
        assertArrayEquals(fifty.readBytes(), low.readBytes())

        // Missing bytes answer false rather than an error.
        assertEquals(false, save(null, fifty, 50))
        // Android's decoder gives null for bytes that aren't an image; Robolectric's does so when asked.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // With invalid data disallowed, text decodes to null and the call answers false.
        assertEquals(false, save("not an image".toByteArray(), fifty, 50))
    }
}
