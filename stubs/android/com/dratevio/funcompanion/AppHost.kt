// The start (see README): plays the Android system and the app's Dart side for Robolectric, for
// the command line and the tests. It holds no assertion.
package com.dratevio.funcompanion

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.IAudioService
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import com.dratevio.funcompanion.videopitch.MediaProjectionService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AppHost {
    val printed = mutableListOf<String>()
    var service: ServiceController<MediaProjectionService>? = null
    private lateinit var controller: ActivityController<MainActivity>
    private var allow = true

    private fun print(line: String) {
        printed += line.also(::println)
    }

    fun start(installed: String = "", allow: Boolean = true, tone: Double = 440.0) {
        this.allow = allow
        val app = RuntimeEnvironment.getApplication()
        for (name in installed.split(',').filter { it.isNotBlank() }) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAudioService::class.java)) { _, method, _ ->
                if (method.name == "registerAudioPolicy") "policy" else null
            })
        var sample = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // AudioRecord playback capture returns what other apps play, but this source
                // always returns a full block of an 8000-amplitude sine at the given tone. It is
                // paced by sleeping for the block's real duration at 44100 Hz.
                Thread.sleep(sizeInShorts * 1000L / 44100)
                for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                    audioData[i] = (8000 * sin(2 * PI * tone * sample++ / 44100)).toInt().toShort()
                }
                return sizeInShorts
            }
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger().dartListener = { _, method, argument -> print("to Dart: $method $argument") }
    }

    private fun messenger() = controller.get().flutterEngine!!.dartExecutor.binaryMessenger

    fun call(spec: String) {
        val path = spec.substringBefore('?')
        val method = path.substringAfterLast('/')
        val arguments = if ('?' in spec) spec.substringAfter('?').split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        } else null
        messenger().send(path.substringBeforeLast('/'), MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = print("$method -> success $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = print("$method -> error $errorCode $errorMessage")
            override fun notImplemented() = print("$method -> notImplemented")
        })
        repeat(10) {
            Thread.sleep(100)
            playSystem()
        }
    }

    private fun playSystem() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val activity = shadowOf(controller.get())
        shadowOf(Looper.getMainLooper()).idle()
        val forResult = generateSequence { activity.nextStartedActivityForResult }.filter { it.requestCode >= 0 }.toList()
        generateSequence { app.nextStartedActivity }.filter { started -> forResult.none { it.intent === started } }
            .forEach { print("started: ${it.data ?: it.component}") }
        for (request in forResult) {
            val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
            // The Android permission dialog and the screen-capture consent screen wait for the
            // user, but here every pending request is answered at once. It is granted with
            // RESULT_OK when allow is true and cancelled with no data otherwise.
            val answer = if (!allow) null else if (names != null) {
                app.grantPermissions(*names)
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
            } else {
                // The screen-capture consent: a media-projection token that allows audio capture.
                Intent().putExtras(Bundle().apply {
                    putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", object : Binder() {
                        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                            reply?.writeNoException()
                            reply?.writeInt(1)
                            return true
                        }
                    })
                })
            }
            activity.receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer)
        }
        app.nextStartedService?.let { service = Robolectric.buildService(MediaProjectionService::class.java, it).create().startCommand(0, 1) }
        if (app.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
    }

    fun end() {
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.destroy()
    }

    @Test
    fun run() {
        start(System.getProperty("installed", ""), System.getProperty("allow") != "false",
            System.getProperty("tone", "440").toDouble())
        System.getProperty("calls", "").split(' ').filter { it.isNotBlank() }.forEach(::call)
        end()
    }
}
