/*
 * Hosts the Flutter engine, registers the QQ share plugin and the channel holder on it, and runs
 * the audio-capture setup. startForegroundServiceByPermission goes on only when PermissionUtils
 * reports RECORD_AUDIO granted; it then asks for screen-capture consent, and onActivityResult
 * starts MediaProjectionService with the consent's result code and data. A refused permission or
 * consent is reported back to Dart through FlutterChannelHolder.channel. Two public flags record
 * the consent and whether the service was started, and the companion's instance lets other code
 * reach the live activity.
 */
package com.dratevio.funcompanion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.Toast

import com.aimlust.aifans.videopitch.AudioPitchAnalyzer
import com.dratevio.funcompanion.videopitch.FlutterChannelHolder
import com.dratevio.funcompanion.videopitch.MediaProjectionService
import com.dratevio.funcompanion.videopitch.PermissionUtils

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Set before super.onCreate, which configures the engine, and cleared in onDestroy, so it
         * is null while no activity is alive.
         */
        var instance: MainActivity? = null
        private const val SCREEN_CAPTURE_REQUEST = 1
    }

    var screenRecordingPermissionStatus = false
    var screenRecordingServiceStatus = false

    override fun onCreate(savedInstanceState: Bundle?) {
        instance = this
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(QQWebPageSharePlugin())
        FlutterChannelHolder.configureFlutterEngine(flutterEngine)
    }

    fun startForegroundServiceByPermission() {
        if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) askScreenCapture()
    }

    private fun askScreenCapture() {
        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only request code 0 is handled here. An empty grantResults, as from a cancelled request,
        // gives null from firstOrNull and so counts as denied.
        if (requestCode != 0) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            askScreenCapture()
        } else {
            Toast.makeText(this, "${Manifest.permission.RECORD_AUDIO}--Access denied", Toast.LENGTH_SHORT).show()
            denied("录音权限被拒绝")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != SCREEN_CAPTURE_REQUEST) return
        // Consent counts only with RESULT_OK and a non-null data intent, and both are passed on to
        // the service as extras.
        screenRecordingPermissionStatus = resultCode == RESULT_OK && data != null
        if (screenRecordingPermissionStatus) {
            val service = Intent(this, MediaProjectionService::class.java)
            startForegroundService(service.putExtra("resultCode", resultCode).putExtra("data", data))
            screenRecordingServiceStatus = true
        } else {
            denied("录屏权限被拒绝")
        }
    }

    private fun denied(reason: String) = FlutterChannelHolder.channel.invokeMethod("onScreenRecordingPermissionDenied", reason)

    fun clearScreenRecordingStatus() {
        screenRecordingPermissionStatus = false
    }

    fun stopForegroundService() {
        stopService(Intent(this, MediaProjectionService::class.java))
        AudioPitchAnalyzer.stopAudioRecording()
        screenRecordingServiceStatus = false
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }
}
