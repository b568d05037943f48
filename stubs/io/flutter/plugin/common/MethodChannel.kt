// Stand-in for Flutter's embedding, which no registry here serves; no codec.
package io.flutter.plugin.common

class BinaryMessenger : HashMap<String, MethodChannel.MethodCallHandler>()

class MethodCall(val method: String, val arguments: Any?) {

    /**
     * Null arguments throw here, whereas Flutter's version returns null.
     */
    fun <T> argument(key: String): T? = (arguments as Map<*, *>)[key] as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
