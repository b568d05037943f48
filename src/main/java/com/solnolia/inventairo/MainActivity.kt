/*
 * Bridges Flutter method channels to native Bluetooth printing and to intents forwarded back to
 * the activity. configureFlutterEngine registers one shared ChannelHandler on four print channel
 * names and a second one on two OTA channel names, and both handlers receive this activity.
 * openPrinterStream keeps one cached serial connection in socket, outputStream and
 * connectedAddress, reopening it when the address changes or the socket drops. closeConnection
 * clears that state, and both methods are synchronized on the activity so they never interleave.
 * writeChunked is a static helper that sends bytes to any stream in small flushed blocks.
 */
package com.solnolia.inventairo

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import handlers.ChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.OutputStream
import java.util.UUID

class MainActivity : FlutterActivity() {

    val inventairoPrintChannel = "com.solnolia.inventairo/bluetooth_print"
    val solnoliaPrintChannel = "com.solnolia.solnolia/bluetooth_print"
    val inventairoMobilePrintChannel = "com.inventairo.mobile/bluetooth_print"
    val inventairoVendeurPrintChannel = "com.inventairo.vendeur/bluetooth_print"

    // Canaux MethodChannel dédiés aux mises à jour OTA.
    val inventairoOtaChannel = "com.solnolia.inventairo/ota_update"
    val solnoliaOtaChannel = "com.solnolia.solnolia/ota_update"

    // UUID du profil série Bluetooth (SPP).
    val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00885F9B34FB")

    /**
     * socket, outputStream and connectedAddress are set together after a successful
     * openPrinterStream and cleared together by closeConnection, both under the activity's lock.
     */
    var socket: BluetoothSocket? = null
    var outputStream: OutputStream? = null
    var connectedAddress: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The integer argument is the only difference between the two handlers.
        val printHandler = ChannelHandler(this, 0)
        val otaHandler = ChannelHandler(this, 1)

        // Canal d'impression Bluetooth : même handler pour tous les noms de canal.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            inventairoPrintChannel
        ).setMethodCallHandler(printHandler)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            solnoliaPrintChannel
        ).setMethodCallHandler(printHandler)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            inventairoMobilePrintChannel
        ).setMethodCallHandler(printHandler)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            inventairoVendeurPrintChannel
        ).setMethodCallHandler(printHandler)

        // Canaux OTA.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            inventairoOtaChannel
        ).setMethodCallHandler(otaHandler)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            solnoliaOtaChannel
        ).setMethodCallHandler(otaHandler)
    }

    @Synchronized
    fun closeConnection() {
        // Each step has its own try so a failing flush or close still lets the socket close and
        // the fields reset; errors are swallowed.
        try { outputStream?.flush() } catch (_: Exception) {}
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outputStream = null
        socket = null
        connectedAddress = null
    }

    @Synchronized
    fun openPrinterStream(address: String): OutputStream {
        val existingSocket = socket
        val existingStream = outputStream

        // Reuse needs the same address and a socket still reporting connected; otherwise the old
        // connection is torn down first, so switching from printer A to printer B closes A.
        if (existingSocket != null && existingSocket.isConnected && existingStream != null && connectedAddress == address) {
            return existingStream
        }

        closeConnection()

        // getDefaultAdapter returns null on devices without Bluetooth.
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw Exception("Bluetooth non disponible sur le téléphone")

        if (!adapter.isEnabled) {
            throw Exception("Le Bluetooth est désactivé")
        }

        val device = adapter.getRemoteDevice(address)
        // Discovery is cancelled because it slows RFCOMM connection setup; a failure here is
        // ignored.
        try { adapter.cancelDiscovery() } catch (_: Exception) {}

        var localSocket: BluetoothSocket
        // A socket whose connect fails is closed before the exception is rethrown, so each failed
        // attempt releases its socket before the next one starts.
        fun BluetoothSocket.connectOrClose() = try { connect() } catch (e: Exception) { close(); throw e }

        // Essais successifs : RFCOMM sécurisé, non sécurisé, puis canal 1 par réflexion.
        try {
            localSocket = device.createRfcommSocketToServiceRecord(sppUuid)
            localSocket.connectOrClose()
        } catch (_: Exception) {
            try {
                localSocket = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
                localSocket.connectOrClose()
            } catch (_: Exception) {
                // If this last attempt also fails, its exception reaches the caller with all three
                // fields still null, since closeConnection already ran.
                val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                localSocket = method.invoke(device, 1) as BluetoothSocket
                localSocket.connectOrClose()
            }
        }

        val newStream = localSocket.outputStream

        // State is stored only after connect and stream retrieval have both succeeded.
        socket = localSocket
        outputStream = newStream
        connectedAddress = address

        return newStream
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Écran de confirmation de l'installeur OTA.
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
    }

    override fun onDestroy() {
        // The connection is released before the activity finishes being destroyed.
        closeConnection()
        super.onDestroy()
    }

    companion object {
        // Écriture par blocs de 512 octets avec une courte pause entre les blocs.
        private const val BLUETOOTH_CHUNK_SIZE = 512
        private const val BLUETOOTH_CHUNK_DELAY_MS = 25L

        @JvmStatic
        fun writeChunked(stream: OutputStream, bytes: ByteArray) {
            var offset = 0

            while (offset < bytes.size) {
                // For 1200 bytes the blocks are 512, 512 and 176, with two 25 ms pauses; an empty
                // array writes nothing.
                val currentSize = minOf(BLUETOOTH_CHUNK_SIZE, bytes.size - offset)
                stream.write(bytes, offset, currentSize)
                stream.flush()
                offset += currentSize

                // No pause follows the last block.
                if (offset < bytes.size) {
                    Thread.sleep(BLUETOOTH_CHUNK_DELAY_MS)
                }
            }
        }
    }
}
