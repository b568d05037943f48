/*
 * Serves Flutter method calls in one of two roles chosen by type: 0 answers "print" by writing
 * bytes to the printer stream MainActivity opens for an address, and 1 answers "installApk" by
 * copying an APK into a PackageInstaller session and committing it. Other methods, or a method
 * sent to the other role, get notImplemented. Printing runs off the main thread and answers
 * through runOnUiThread. Installing answers with the session id before the system reports the
 * outcome to MainActivity.
 */
package handlers

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller.SessionParams
import com.solnolia.inventairo.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class ChannelHandler(val activity: MainActivity, val type: Int) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when {
            type == 0 && call.method == "print" -> print(call.argument("address")!!, call.argument("bytes")!!, result)
            type == 1 && call.method == "installApk" -> installApk(File(call.argument<String>("path")!!), result)
            else -> result.notImplemented()
        }
    }

    // La connexion bloque : le travail se fait hors du thread principal.
    fun print(address: String, bytes: ByteArray, result: MethodChannel.Result) = Thread {
        try {
            MainActivity.writeChunked(activity.openPrinterStream(address), bytes)
            activity.runOnUiThread { result.success(true) }
        } catch (e: Exception) {
            // Un socket mort peut encore se dire connecté.
            activity.closeConnection()
            activity.runOnUiThread { result.error("PRINT_ERROR", e.message, null) }
        }
    }.start()

    fun installApk(file: File, result: MethodChannel.Result) {
        if (!file.isFile) return result.error("INSTALL_ERROR", "Fichier introuvable : $file", null)
        val installer = activity.packageManager.packageInstaller
        val sessionId = installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, file.length()).use {
                file.inputStream().use { input -> input.copyTo(it) }
                // Flushes the written APK to disk before the stream closes and the session is
                // committed.
                session.fsync(it)
            }
            // L'installeur renvoie son statut à MainActivity (singleTop).
            val intent = Intent(activity, MainActivity::class.java)
            // Mutable so the installer can fill in its status extras; using the session id as the
            // request code keeps each session's PendingIntent distinct.
            session.commit(PendingIntent.getActivity(activity, sessionId, intent, PendingIntent.FLAG_MUTABLE).intentSender)
        }
        result.success(sessionId)
    }
}
