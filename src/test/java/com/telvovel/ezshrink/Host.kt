package com.telvovel.ezshrink

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezshrink.stubs.StubDocumentsProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files

/** What the phone gives the app here: the stand-in documents provider, encoders, videos, picker answers. */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val folder: Uri = DocumentsContract.buildTreeDocumentUri(StubDocumentsProvider.AUTHORITY, "primary:Movies")

    /** A fresh process-wide job state, an empty storage folder and the notification permission granted. */
    fun boot(): File {
        Jobs.state.value = JobState()
        Jobs.seed.value = SeedState()
        Jobs.pending = null
        // Each test has an Application of its own, but the view-model factory keeps the first one in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Files.createTempDirectory("storage").toFile().also(StubDocumentsProvider::install)
    }

    fun encoder(name: String, mime: String, hardware: Boolean) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
            .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
            .build())
    }

    /** A video document in primary:DCIM of [bytes] bytes, whose tracks the host's parser reports as given. */
    fun video(name: String, bytes: Int, width: Int, height: Int, durationUs: Long, fps: Int = 30, bitrate: Int = 0): Uri {
        val id = "primary:DCIM/$name"
        StubDocumentsProvider.file(id).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(bytes) { (it * 31).toByte() })
        val uri = DocumentsContract.buildDocumentUri(StubDocumentsProvider.AUTHORITY, id)
        val v = MediaFormat.createVideoFormat("video/avc", width, height).apply {
            if (durationUs > 0) setLong(MediaFormat.KEY_DURATION, durationUs)
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            if (bitrate > 0) setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri), v, ByteArray(16))
        return uri
    }

    /** Answers the picker that [activity] launched last, as the system would. */
    fun answerPicker(activity: Activity, uri: Uri): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return started.intent
    }
}
