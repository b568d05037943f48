// Stand-in for Flutter's embedding, which no registry here serves.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here; Flutter's own version registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
