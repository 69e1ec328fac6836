package com.aimlust.aifans.videopitch

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread
import kotlin.math.sqrt

/** Captures the audio that other apps play and reports its pitch in Hz. */
object AudioPitchAnalyzer {
    private const val SAMPLE_RATE = 44100
    private const val BLOCK = 4096
    private const val MIN_LAG = SAMPLE_RATE / 1000
    private const val MAX_LAG = SAMPLE_RATE / 50

    @Volatile
    private var audioRecord: AudioRecord? = null

    fun startAudioRecording(mediaProjection: MediaProjection, onPitch: (Double) -> Unit) {
        stopAudioRecording()
        val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
        val record = AudioRecord.Builder().setAudioFormat(format).setAudioPlaybackCaptureConfig(config).build()
        audioRecord = record
        record.startRecording()
        thread {
            val buffer = ShortArray(BLOCK)
            while (audioRecord === record) {
                val read = record.read(buffer, 0, BLOCK)
                if (read <= 0) break
                val pitch = findPitch(buffer, read) ?: continue
                // Flutter channels are used on the main thread; nothing goes out after a stop.
                Handler(Looper.getMainLooper()).post { if (audioRecord === record) onPitch(pitch) }
            }
            record.release()
        }
    }

    fun stopAudioRecording() {
        val record = audioRecord ?: return
        audioRecord = null
        record.stop() // the reading thread then ends and releases it
    }

    /** By normalised autocorrelation, 50 to 1000 Hz; null when silent or without a clear period. */
    private fun findPitch(samples: ShortArray, count: Int): Double? {
        val x = DoubleArray(count) { samples[it].toDouble() }
        if (sqrt(x.sumOf { it * it } / count) < 300) return null
        val r = DoubleArray(MAX_LAG + 2) { lag ->
            var xy = 0.0; var xx = 0.0; var yy = 0.0
            for (i in 0 until count - lag) {
                xy += x[i] * x[i + lag]; xx += x[i] * x[i]; yy += x[i + lag] * x[i + lag]
            }
            if (xx * yy > 0) xy / sqrt(xx * yy) else 0.0
        }
        val lags = MIN_LAG..MAX_LAG
        val best = lags.maxOf { r[it] }
        if (best < 0.5) return null
        // The first peak near the best, so that a multiple of the period is not taken.
        val lag = lags.firstOrNull { r[it] >= 0.9 * best && r[it] >= r[it - 1] && r[it] >= r[it + 1] }
        return lag?.let { SAMPLE_RATE.toDouble() / it }
    }
}
