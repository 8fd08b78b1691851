package com.zensadex.dukamobile

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService
import org.robolectric.util.ReflectionHelpers

/** What the Dart side receives for one channel call. */
class Answer : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode; done = true
    }
    override fun notImplemented() { notImplemented = true; done = true }
}

/** Calls [method] on the app's channel `com.zensadex.dukamobile/[channel]`, as Dart would, and waits for the answer. */
fun MainActivity.call(channel: String, method: String, vararg arguments: Pair<String, Any?>): Answer {
    val answer = Answer()
    flutterEngine!!.dartExecutor.binaryMessenger
        .invokeMethod("com.zensadex.dukamobile/$channel", method, mapOf(*arguments), answer)
    waitFor { answer.done }
    return answer
}

/** Listens to the connectivity stream and collects its events. */
fun MainActivity.listenToConnectivity(): MutableList<Any?> {
    val events = mutableListOf<Any?>()
    flutterEngine!!.dartExecutor.binaryMessenger
        .listen("com.zensadex.dukamobile/connectivity", EventChannel.EventSink { events.add(it) })
    return events
}

/** Runs the job scheduled as 42019 the way JobScheduler would, and waits for jobFinished. */
fun Context.runScheduledSyncJob(): ShadowJobService {
    val job = getSystemService(JobScheduler::class.java)!!.getPendingJob(42019)!!
    return runJob(Class.forName(job.service.className))
}

@Suppress("UNCHECKED_CAST")
fun runJob(serviceClass: Class<*>): ShadowJobService {
    val service = Robolectric.buildService(serviceClass as Class<JobService>).create().get()
    service.onStartJob(ReflectionHelpers.callConstructor(JobParameters::class.java))
    val shadow = shadowOf(service)
    waitFor { shadow.isJobFinished }
    return shadow
}

/** Runs the main looper until [condition] holds, for work that answers from another thread. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition() || System.currentTimeMillis() > deadline) return
        Thread.sleep(5)
    }
}
