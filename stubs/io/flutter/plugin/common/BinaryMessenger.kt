// Stand-in for the Flutter engine's messenger, not a rebuild of it: it keeps each channel's
// handler under the channel's name, and its calls stand for the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    /** Calls [method] on [channel] as Dart would; a channel with no handler answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers.getValue(channel).onListen(null, sink)
    }

    fun cancel(channel: String) {
        streamHandlers.getValue(channel).onCancel(null)
    }
}
