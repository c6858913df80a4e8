/*
 * Stand-in for Flutter's BinaryMessenger, with the Dart side played by its caller: call a
 * channel's method and read the answer, listen to and cancel an event channel, and read what the
 * app invoked on Dart. Messages stay objects; no codec is needed between the two sides here.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler?>()

    /** (channel, call) of each invokeMethod the app made on Dart, oldest first. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    /** What Dart got back: a success value, an error code or notImplemented; nothing if unanswered. */
    class Answer : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            answered = true
            notImplemented = true
        }
    }

    /** The events Dart received on one listened channel: values, and "error:CODE" for errors. */
    class Events : EventChannel.EventSink {
        val received = mutableListOf<Any?>()

        override fun success(event: Any?) {
            received.add(event)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            received.add("error:$errorCode")
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Answer {
        val answer = Answer()
        val handler = methodHandlers[channel] ?: error("no handler on $channel")
        handler.onMethodCall(MethodCall(method, arguments), answer)
        return answer
    }

    fun listen(channel: String, arguments: Any? = null): Events {
        val events = Events()
        (streamHandlers[channel] ?: error("no stream handler on $channel")).onListen(arguments, events)
        return events
    }

    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
