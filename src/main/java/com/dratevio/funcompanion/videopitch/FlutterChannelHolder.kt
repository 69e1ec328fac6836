/*
 * Holds a process-wide method channel that lets Flutter start and stop the screen-capture
 * foreground service and read its status flags, each by forwarding to MainActivity.instance.
 * configureFlutterEngine must be called before anything reads channel, since it is lateinit;
 * MediaProjectionService later sends data to Flutter over the same channel. Every handler still
 * answers when no activity instance exists: the actions do nothing and the status queries return
 * false.
 */
package com.dratevio.funcompanion.videopitch

import com.dratevio.funcompanion.MainActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

object FlutterChannelHolder {
    private  const val CHANNEL = "com.dratevio.funcompanion/videoaudio"
    private const val RECORD_CHANNEL = "com.example.audio_record_detector/audio"

    lateinit var channel: MethodChannel
    lateinit var recordChannel: MethodChannel

    fun configureFlutterEngine(flutterEngine: FlutterEngine) { // 添加公开的初始化方法
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "startListening" -> {
                    // If starting the service throws, Flutter is told twice: an
                    // onScreenRecordingPermissionDenied call on this channel and a START_FAILED
                    // error on this result.
                    try {
                        MainActivity.instance?.startForegroundServiceByPermission()
                        result.success(null)
                    } catch (e: Exception) {
                        "---android=启动录屏服务失败: $e".also { println(it) }
                        channel.invokeMethod("onScreenRecordingPermissionDenied", "启动录屏服务失败: $e")
                        result.error("START_FAILED", e.toString(), null)
                    }
                }

                // 查询权限状态
                "getScreenRecordingPermissionStatus" -> {
                    result.success( MainActivity.instance?.screenRecordingPermissionStatus ?: false)
                }

                // 清除状态标志
                "clearScreenRecordingStatus" -> {
                    MainActivity.instance?.clearScreenRecordingStatus()
                    result.success(null)
                }

                "stopListening"->{
                    MainActivity.instance?.stopForegroundService()
                    result.success(null)
                }
                "getScreenRecordingServiceStatus" -> {
                    result.success( MainActivity.instance?.screenRecordingServiceStatus ?: false)
                }
                 else -> result.notImplemented()
            }
        }

    }
}
