/*
 * Drives MainActivity under Robolectric by calling its registered channel handlers directly, with
 * no Dart side. The call extension fetches a handler from the stub messenger and passes a Result
 * that records the answer. It then idles the main looper until an answer arrives, draining the
 * shadow socket on each pass so the bytes sent to the printer land in a buffer. Example takes
 * channel, text, address and apk from system properties and prints each answer. MainActivityTest
 * checks dispatch on every channel, delivery of a long print, socket reuse and reset, release on
 * destroy, and the install flow.
 */
package com.solnolia.inventairo

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

// The start, not a test: plays the Dart side (see README).
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = Robolectric.setupActivity(MainActivity::class.java).run {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val channel = System.getProperty("channel", inventairoPrintChannel)
        val bytes = System.getProperty("text", "").toByteArray()
        // Addresses are comma separated: for example, -Daddress=A,B makes two calls, and with the
        // property unset the loop is skipped.
        for (address in System.getProperty("address")?.split(",").orEmpty()) {
            val received = ByteArrayOutputStream()
            println("$address: ${call(channel, "print", mapOf("address" to address, "bytes" to bytes), received)}, received: $received")
        }
        for (apk in System.getProperty("apk")?.split(",").orEmpty()) {
            println("$apk: ${call(inventairoOtaChannel, "installApk", mapOf("path" to apk))}")
        }
    }
}

// Waits for the answer and reads the printer: Robolectric's socket keeps 1024 bytes.
fun MainActivity.call(channel: String, method: String, arguments: Any?, received: ByteArrayOutputStream = ByteArrayOutputStream()): Any? {
    var answer: Any? = null
    flutterEngine.dartExecutor.binaryMessenger[channel]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        // Errors become "error: " plus the message, which is the form the tests compare against.
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error: $errorMessage" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    // The print thread answers through runOnUiThread, so the answer is only set once the main
    // looper is idled.
    while (answer == null) {
        shadowOf(Looper.getMainLooper()).idle()
        // readNBytes(available()) takes just what is buffered now, so a pass never waits for more
        // bytes.
        socket?.let { received.write(shadowOf(it).outputStreamSink.run { readNBytes(available()) }) }
    }
    return answer
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and buffer.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true) }
    val received = ByteArrayOutputStream()

    fun print(address: String = "00:11:22:33:44:55", bytes: ByteArray = byteArrayOf(1)) =
        activity.call(activity.solnoliaPrintChannel, "print", mapOf("address" to address, "bytes" to bytes), received)

    @Test
    fun eachChannelReachesAHandler() = with(activity) {
        for (channel in listOf(inventairoPrintChannel, solnoliaPrintChannel, inventairoMobilePrintChannel,
                inventairoVendeurPrintChannel, inventairoOtaChannel, solnoliaOtaChannel)) {
            assertEquals("notImplemented", call(channel, "other", null))
        }
    }

    @Test
    fun printSendsAllBytes() {
        // 1300 bytes exceed the 1024 the shadow socket holds, so the draining loop must run more
        // than once; the values wrap, with index 256 giving 0.
        val bytes = ByteArray(1300) { it.toByte() }
        assertEquals(true, print(bytes = bytes))
        assertArrayEquals(bytes, received.toByteArray())
    }

    @Test
    fun printReusesOnlyALiveSocketOfTheSameAddress() = with(activity) {
        print()
        val first = socket
        print()
        assertSame(first, socket)
        print("00:11:22:33:44:66")
        assertNotSame(first, socket)
        // Closing the sink makes the next write fail with "Pipe closed", after which the socket is
        // cleared.
        shadowOf(socket).outputStreamSink.close()
        assertEquals("error: Pipe closed", print("00:11:22:33:44:66"))
        assertNull(socket)
        bluetooth.setEnabled(false)
        assertEquals("error: Le Bluetooth est désactivé", print())
    }

    @Test
    fun destroyReleasesThePrinter() {
        print()
        val socket = activity.socket!!
        controller.destroy()
        assertFalse(socket.isConnected)
    }

    @Test
    fun installApkCommitsASessionAndShowsTheConfirmation() = with(activity) {
        val id = call(solnoliaOtaChannel, "installApk", mapOf("path" to File.createTempFile("update", ".apk").path))
        // Le statut revient à MainActivity, qui affiche la confirmation.
        controller.newIntent(shadowOf(activity).nextStartedActivity.putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("confirm", shadowOf(activity).nextStartedActivity.action)
        // A missing file answers with an error and opens no session, so only the first id remains.
        assertEquals("error: Fichier introuvable : /a", call(inventairoOtaChannel, "installApk", mapOf("path" to "/a")))
        assertEquals(listOf(id), packageManager.packageInstaller.allSessions.map { it.sessionId })
    }
}
