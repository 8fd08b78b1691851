/*
 * Connects a Flutter engine to Android through four method channels and one event channel,
 * registered once in configureFlutterEngine: opening HTTPS links, queueing sales and audits for a
 * background sync job, streaming connectivity, playing a beep and re-encoding images as JPEG. The
 * sync path runs in two directions through files in filesDir. scheduleSilentSync writes
 * pending_silent_sync.json and schedules SilentSyncJobService. consumeSyncedResults reads and
 * deletes the two synced_* lists. SilentSyncJobService.FILE_LOCK guards every touch of these files
 * here. The network callback and tone generator are activity state, released in onDestroy.
 */
package com.zensadex.dukamobile

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Each channel name must match the name the Dart side uses, or calls on that channel get no
     * handler.
     */
    private val updaterChannel = "com.zensadex.dukamobile/updater"
    private val silentSyncChannel = "com.zensadex.dukamobile/silent_sync"
    private val connectivityChannel = "com.zensadex.dukamobile/connectivity"
    private val audioChannel = "com.zensadex.dukamobile/audio"
    private val imageChannel = "com.zensadex.dukamobile/image"
    /**
     * Posts replies from background threads and network callbacks back to the main thread, where
     * Flutter channel results and event sinks are meant to be used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the one callback currently registered for the connectivity stream, or null when none
     * is registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Created lazily on the first beep and reused for later beeps until onDestroy releases it.
     */
    private var toneGenerator: ToneGenerator? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, updaterChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "openUrl" -> {
                        val url = call.argument<String>("url")?.trim().orEmpty()
                        if (!url.startsWith("https://")) {
                            result.error(
                                "UNTRUSTED_URL",
                                "Seules les URL HTTPS officielles sont autorisées.",
                                null
                            )
                            return@setMethodCallHandler
                        }
                        try {
                            // NEW_TASK is added and any failure to start an activity, such as no
                            // app handling the link, is reported as OPEN_URL_FAILED instead of
                            // being thrown.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            result.success(true)
                        } catch (error: Exception) {
                            result.error("OPEN_URL_FAILED", error.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, silentSyncChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "scheduleSilentSync" -> {
                        try {
                            // Missing ids are stored as empty strings rather than rejected.
                            val tenantId = call.argument<String>("tenantId")?.trim().orEmpty()
                            val deviceId = call.argument<String>("deviceId")?.trim().orEmpty()
                            // The default applies only when the argument is absent. A value of "
                            // " trims to "" and is stored as an empty URL.
                            val cloudBaseUrl = call.argument<String>("cloudBaseUrl")?.trim()
                                ?: "https://cloud.example"
                            // Both lists arrive as JSON text. Malformed text makes JSONArray
                            // throw, and the call fails with SCHEDULE_SYNC_FAILED before any file
                            // is touched.
                            val salesRaw = call.argument<String>("pendingSalesJson") ?: "[]"
                            val auditsRaw = call.argument<String>("pendingAuditsJson") ?: "[]"
                            val sales = JSONArray(salesRaw)
                            val audits = JSONArray(auditsRaw)

                            // The pending file is rewritten or deleted under the same lock that
                            // consumeJsonStringList holds, so these file steps do not interleave.
                            synchronized(SilentSyncJobService.FILE_LOCK) {
                                // Each call replaces the whole file rather than appending to it.
                                // The Dart side must therefore send the full pending set every
                                // time.
                                val file = File(filesDir, "pending_silent_sync.json")
                                if (sales.length() == 0 && audits.length() == 0) {
                                    if (file.exists()) {
                                        file.delete()
                                    }
                                    // Nothing left to sync: drop the pending silent sync job.
                                    (getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)
                                        ?.cancel(SilentSyncJobService.JOB_ID)
                                } else {
                                    // The saved payload has the shape {tenantId, deviceId,
                                    // cloudBaseUrl, sales, audits}, with sales and audits kept as
                                    // arrays rather than strings.
                                    val payload = JSONObject()
                                    payload.put("tenantId", tenantId)
                                    payload.put("deviceId", deviceId)
                                    payload.put("cloudBaseUrl", cloudBaseUrl)
                                    payload.put("sales", sales)
                                    payload.put("audits", audits)
                                    file.writeText(payload.toString(), Charsets.UTF_8)
                                    // Scheduled as JOB_ID, the id cancelled above; scheduling the
                                    // same id again replaces the earlier job instead of adding a
                                    // second one.
                                    scheduleNativeJob()
                                }
                            }
                            // Success only means the file was written and scheduling was
                            // attempted. If JobScheduler is unavailable, scheduleNativeJob returns
                            // silently and this still replies true.
                            result.success(true)
                        } catch (error: Exception) {
                            result.error("SCHEDULE_SYNC_FAILED", error.message, null)
                        }
                    }
                    "consumeSyncedResults" -> {
                        try {
                            // Receipts are read before audit ids. Each file is deleted as it is
                            // read, so a second call returns empty lists until the job writes new
                            // ones.
                            val synced = consumeJsonStringList("synced_silent_receipts.json")
                            val auditIds = consumeJsonStringList("synced_silent_audits.json")
                            result.success(
                                mapOf(
                                    "receipts" to synced,
                                    "auditIds" to auditIds
                                )
                            )
                        } catch (_: Exception) {
                            // A failure here still answers with two empty lists, so the Dart side
                            // always receives a map with both keys.
                            result.success(
                                mapOf(
                                    "receipts" to emptyList<String>(),
                                    "auditIds" to emptyList<String>()
                                )
                            )
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, connectivityChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Drops any earlier callback first, so listening twice never leaves two
                    // callbacks registered.
                    unregisterNetworkCallback()
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE)
                            as? ConnectivityManager ?: return
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            // The stream only ever carries true. Losing the network sends no
                            // event, so listeners see when a network appears but not when it goes
                            // away.
                            mainHandler.post { events?.success(true) }
                        }

                        override fun onCapabilitiesChanged(
                            network: Network,
                            caps: NetworkCapabilities
                        ) {
                            if (caps.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                                )
                            ) {
                                // This can fire many times for one network as its capabilities
                                // change, so listeners may receive repeated true events.
                                mainHandler.post { events?.success(true) }
                            }
                        }
                    }
                    // Stored before registering, so onCancel or onDestroy can find it. It is
                    // cleared again if registration throws.
                    networkCallback = callback
                    try {
                        connectivityManager.registerNetworkCallback(
                            NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(),
                            callback
                        )
                    } catch (_: Exception) {
                        // If registration throws, no error reaches the stream and the stream
                        // simply stays silent.
                        networkCallback = null
                    }
                }

                override fun onCancel(arguments: Any?) {
                    unregisterNetworkCallback()
                }
            })

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, audioChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "playBeep" -> {
                        try {
                            // Creation uses the music stream at volume 100. If the constructor
                            // throws, toneGenerator stays null, the call returns false, and the
                            // next call tries again.
                            if (toneGenerator == null) {
                                toneGenerator = ToneGenerator(
                                    AudioManager.STREAM_MUSIC,
                                    100
                                )
                            }
                            // The beep lasts 110 ms. The call returns at once and does not wait
                            // for the tone to end.
                            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 110)
                            result.success(true)
                        } catch (_: Exception) {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, imageChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "saveAsJpeg" -> {
                        val src = call.argument<ByteArray>("bytes")
                        val path = call.argument<String>("outputPath")
                        // The quality is clamped to 50..95. A missing value gives 84, 30 becomes
                        // 50 and 100 becomes 95.
                        val requestedQuality = call.argument<Int>("quality") ?: 84
                        // The clamped value q is the quality passed to compress below.
                        val q = requestedQuality.coerceIn(50, 95)
                        if (src == null || path.isNullOrBlank()) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        // Decoding and writing run on a new plain thread per call, so large images
                        // do not block the main thread. Calls are not queued, and two calls to the
                        // same path may race.
                        Thread {
                            val bitmap = try {
                                BitmapFactory.decodeByteArray(src, 0, src.size)
                            } catch (_: Exception) {
                                null
                            }
                            if (bitmap == null) {
                                // Bytes that BitmapFactory cannot decode make the call answer
                                // false rather than an error.
                                mainHandler.post { result.success(false) }
                                return@Thread
                            }
                            try {
                                val file = File(path)
                                file.parentFile?.mkdirs()
                                FileOutputStream(file).use { out ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, q, out)
                                    out.flush()
                                }
                                mainHandler.post { result.success(true) }
                            } catch (_: Exception) {
                                mainHandler.post { result.success(false) }
                            } finally {
                                // Recycled after writing, whether it worked or not. The bitmap
                                // must not be used after this point.
                                bitmap.recycle()
                            }
                        }.start()
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Builds the job under SilentSyncJobService.JOB_ID. It needs any network, is persisted, and
     * retries with exponential backoff starting at 15000 ms.
     */
    private fun scheduleNativeJob() {
        val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        val component = ComponentName(this, SilentSyncJobService::class.java)
        scheduler.schedule(
            JobInfo.Builder(SilentSyncJobService.JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
        )
    }

    /**
     * Reads a JSON array of strings, then deletes the file. Null entries are skipped, and the rest
     * are trimmed with blanks dropped. For example, ["a", null, "  ", " b "] gives ["a", "b"]. A
     * missing file or unparsable text yields an empty or partial list.
     */
    private fun consumeJsonStringList(fileName: String): List<String> {
        synchronized(SilentSyncJobService.FILE_LOCK) {
            val file = File(filesDir, fileName)
            if (!file.exists()) return emptyList()
            val values = mutableListOf<String>()
            try {
                val array = JSONArray(file.readText(Charsets.UTF_8))
                for (i in 0 until array.length()) {
                    // optString would turn a JSON null into the text "null", so nulls are skipped
                    // before reading.
                    if (array.isNull(i)) continue
                    val value = array.optString(i, "").trim()
                    if (value.isNotEmpty()) {
                        values.add(value)
                    }
                }
            } catch (_: Exception) {
            } finally {
                // The file is consumed once read, even if it could not be parsed.
                file.delete()
            }
            return values
        }
    }

    /**
     * Safe to call when nothing is registered: it returns at once.
     */
    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        // Cleared before unregistering, so even if unregistering throws, a later call will not try
        // the same callback again.
        networkCallback = null
        try {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE)
                    as? ConnectivityManager
            manager?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }

    /**
     * Frees the network callback and tone generator before the activity goes away. Errors from
     * release are ignored so super.onDestroy always runs.
     */
    override fun onDestroy() {
        unregisterNetworkCallback()
        try {
            toneGenerator?.release()
        } catch (_: Exception) {
        }
        toneGenerator = null
        super.onDestroy()
    }
}
