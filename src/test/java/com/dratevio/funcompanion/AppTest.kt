/*
 * Robolectric tests that drive the app through AppHost. Each call is a "channel/method?query"
 * string sent over the stub messenger, every reply and every message to Dart is recorded as a
 * printed line, and the tests compare those lines. Each test starts the host with its own
 * installed packages, permission answer or tone, and the @After method destroys the activity.
 */
package com.dratevio.funcompanion

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.dratevio.funcompanion.videopitch.MediaProjectionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = AppHost()
    private val qq = "qq_webpage_share_plugin/"
    private val video = "com.dratevio.funcompanion/videoaudio/"

    @After
    fun end() = host.end()

    /**
     * Takes the last word of each printed line that names sendDataToFlutter as a pitch in Hz.
     */
    private fun pitches() = host.printed.filter { "sendDataToFlutter" in it }.map { it.substringAfterLast(' ').toDouble() }

    @Test
    fun sharesWebPageToInstalledQQ() {
        host.start(installed = "com.tencent.mobileqq")
        host.call("${qq}isQQInstalled")
        host.call("${qq}shareWebPageToQQ?url=https%3A%2F%2Fexample.com%2Fa%3Fx%3D1%26y%3D2&title=Hello+World")
        // "&" becomes "%26", a space "+", and the missing description an empty value.
        assertEquals(listOf("isQQInstalled -> success true", "shareWebPageToQQ -> success true",
            "started: mqqopensdkapi://bizAgent/qm/qr?url=https%3A%2F%2Fexample.com%2Fa%3Fx%3D1%26y%3D2&title=Hello+World&" +
            "description=&image_url=&share_id=1&src_type=app&version=1&thirdAppDisplayName=%E6%82%A6%E8%B6%A3%E4%BC%B4%E4%BE%A3"),
            host.printed)
    }

    @Test
    fun shareFailsWithoutQQOrTitleAndUnknownOrDetachedCallsAreNotImplemented() {
        host.start()
        host.call("${qq}isQQInstalled")
        host.call("${qq}shareWebPageToQQ?url=a&title=b")
        host.call("${qq}shareWebPageToQQ?url=a")
        host.call("${qq}share")
        // The video channel has no method named record. After host.end() destroys the activity,
        // even isQQInstalled is expected to come back as notImplemented.
        host.call("${video}record")
        host.end()
        host.call("${qq}isQQInstalled")
        assertEquals(listOf("isQQInstalled -> success false", "shareWebPageToQQ -> error QQ_NOT_INSTALLED QQ is not installed",
            "shareWebPageToQQ -> error INVALID_ARGUMENTS URL and title are required", "share -> notImplemented",
            "record -> notImplemented", "isQQInstalled -> notImplemented"), host.printed)
    }

    @Test
    fun listensToPlaybackPitchUntilStopped() {
        host.start(tone = 440.0)
        listOf("startListening", "getScreenRecordingServiceStatus", "getScreenRecordingPermissionStatus",
            "clearScreenRecordingStatus", "getScreenRecordingPermissionStatus").forEach { host.call(video + it) }
        // A 440 Hz tone has a period of about 100.2 samples at 44100 Hz, so the analyzer's best
        // integer lag is 100, which gives 441 Hz. The accepted range is 440 plus or minus 2
        // percent.
        assertTrue(pitches().isNotEmpty() && pitches().all { it in 431.2..448.8 })
        host.call("${video}stopListening")
        // The count is taken right after stopListening. The next call pumps the main looper for
        // another second, so an unchanged count shows that pitches posted before the stop are
        // dropped.
        val sent = pitches().size
        host.call("${video}getScreenRecordingServiceStatus")
        assertEquals(sent, pitches().size)
        // AppHost sets service to null once it sees the service stopped and has destroyed it.
        assertEquals(null, host.service)
        assertEquals(listOf("startListening -> success null", "getScreenRecordingServiceStatus -> success true",
            "getScreenRecordingPermissionStatus -> success true", "clearScreenRecordingStatus -> success null",
            "getScreenRecordingPermissionStatus -> success false", "stopListening -> success null",
            "getScreenRecordingServiceStatus -> success false"), host.printed.filter { " -> " in it })
    }

    @Test
    fun refusedPermissionOrConsentIsReportedToDart() {
        // With allow false, the first startListening is expected to end in the audio-permission
        // denial. Once RECORD_AUDIO is granted directly, the second call reaches the
        // screen-capture consent, which AppHost cancels, so the screen-recording denial follows
        // and the permission status stays false.
        host.start(allow = false)
        host.call("${video}startListening")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host.call("${video}startListening")
        host.call("${video}getScreenRecordingPermissionStatus")
        assertEquals(listOf("startListening -> success null", "to Dart: onScreenRecordingPermissionDenied 录音权限被拒绝",
            "startListening -> success null", "to Dart: onScreenRecordingPermissionDenied 录屏权限被拒绝",
            "getScreenRecordingPermissionStatus -> success false"), host.printed)
    }

    @Test
    fun serviceStopsItselfWithoutConsent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MediaProjectionService::class.java)
        intent.putExtra("resultCode", Activity.RESULT_CANCELED)
        // The service gets RESULT_CANCELED and no data, as after a refused consent, and is
        // expected to stop itself.
        val service = Robolectric.buildService(MediaProjectionService::class.java, intent).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
