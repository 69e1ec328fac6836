/*
 * Runs as a foreground service that turns a screen-capture permission result into a
 * MediaProjection and streams audio pitch data from it to Flutter. On each start it creates its
 * notification channel, moves itself to the foreground, then reads the resultCode and data extras
 * from the starting intent; only RESULT_OK with a non-null data intent leads to capture, and
 * otherwise the service stops itself. Pitch results go out through FlutterChannelHolder.channel,
 * so configureFlutterEngine must have run before data arrives.
 */
package com.dratevio.funcompanion.videopitch

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.aimlust.aifans.videopitch.AudioPitchAnalyzer

class MediaProjectionService : Service() {

    companion object {
        const val CHANNEL_ID = "media_projection_channel"
        const val NOTIFICATION_ID = 1001
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("---android=--MediaProjectionService--onStartCommand 开始")
        println("---android=--MediaProjectionService--intent: $intent")
        println("---android=--MediaProjectionService--flags: $flags")
        println("---android=--MediaProjectionService--startId: $startId")

        // Creating a channel whose ID already exists does not fail, so this can run on every start
        // command.
        val notificationChannel = NotificationChannel(
            CHANNEL_ID, "MediaProjection Service",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(notificationChannel)

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("录屏服务运行中")
            .setContentText("正在进行屏幕录制")
            .setSmallIcon(android.R.drawable.ic_media_pause)
            .build()
        // --- 重点：启动前台服务并声明类型 ---
        try{
            "---android=--Permissions--启动了notification-00".also { println(it) }

            // The service is put in the foreground before getMediaProjection is requested below;
            // the typed call is tried first, then the untyped overload, and if both throw the
            // service carries on without foreground state.
            startForeground(NOTIFICATION_ID, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            "---android=--Permissions--前台服务启动成功".also { println(it) }
        }catch (e: Exception) {
            "---android=--Permissions--前台服务启动失败: $e".also { println(it) }
            // 尝试不指定类型启动
            try {
                startForeground(NOTIFICATION_ID, notification)
                "---android=--Permissions--前台服务启动成功（不指定类型）".also { println(it) }
            } catch (e2: Exception) {
                "---android=--Permissions--前台服务启动完全失败: $e2".also { println(it) }
            }
        }

        // A null intent, which a START_STICKY restart can deliver, or a missing extra gives
        // RESULT_CANCELED and so leads to stopSelf.
        val resultCode = intent?.getIntExtra("resultCode", Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        // API 33 and later use the typed getParcelableExtra; older versions fall back to the
        // deprecated untyped form.
        val dataIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra("data", Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<Intent>("data")
        }
        if (resultCode == Activity.RESULT_OK && dataIntent != null) {
            val mediaProjectionManager =
                getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, dataIntent)
            // 用 mediaProjection 进行录屏



            if (mediaProjection != null) {
                "---android=--Permissions--可以录屏了么".also { println(it) }

                // Values passed to this callback are printed and forwarded to Flutter as
                // sendDataToFlutter.
                AudioPitchAnalyzer.startAudioRecording(mediaProjection) { pitchData ->
                    "---android=---AudioPitchAnalyzer: $pitchData".also { println(it) }
                    FlutterChannelHolder.channel.invokeMethod("sendDataToFlutter", pitchData) // 发送数据给 Flutter 端处理
                }
            }else{
                "---android=--Permissions--mediaProjection is null, stopping service".also { println(it) }
                // 录屏失败，停止服务
                stopSelf()
            }
        }else{
            stopSelf() // 停止服务
        }
        // START_STICKY asks the system to recreate the service if it is killed; such a restart may
        // carry a null intent, which is handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Passing true also removes the notification shown by startForeground.
        stopForeground(true)
        super.onDestroy()
    }
}
