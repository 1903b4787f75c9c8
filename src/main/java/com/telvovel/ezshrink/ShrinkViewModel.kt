/*
 * Holds the shrink screen's inputs in a UiState flow and restores saved format, mode and a
 * still-writable output folder from SharedPreferences when constructed. User actions update that
 * state, and the format, mode and folder setters also persist their choice. plan turns the probed
 * video facts and the selected mode into a bitrate plan. shrink checks its preconditions, stores
 * an EncodeRequest in the shared Jobs object, marks the job as encoding and then starts
 * EncodeService. Job and seeding progress come from Jobs' own flows rather than from state this
 * class owns.
 */
package com.telvovel.ezshrink

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovel.ezshrink.core.BitrateMath
import com.telvovel.ezshrink.core.PlanResult
import com.telvovel.ezshrink.core.Preset
import com.telvovel.ezshrink.core.TorrentOptions
import com.telvovel.ezshrink.core.VideoFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ShrinkViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Format, mode and folder URI are stored as strings, read back in init and written by their
     * setters.
     */
    private val prefs = app.getSharedPreferences("ezshrink", Context.MODE_PRIVATE)

    val ui = MutableStateFlow(UiState())
    /**
     * These expose the shared Jobs flows directly, so every holder sees the same job and seed
     * state.
     */
    val job: MutableStateFlow<JobState> = Jobs.state
    val seed: MutableStateFlow<SeedState> = Jobs.seed

    /** Advanced-section torrent inputs: non-blank trackers, optional web seed, private flag. */
    fun torrentOptions(s: UiState = ui.value): TorrentOptions {
        // One tracker per line, with blank lines dropped; "a\n  \n b " gives [a, b].
        val trackers = s.trackers.lines().map(String::trim).filter(String::isNotEmpty)
        val webSeeds = listOfNotNull(s.webSeed.trim().takeIf { it.isNotEmpty() })
        return TorrentOptions(trackers, webSeeds, s.private)
    }

    /** Whether this phone has an installed encoder for [f]. */
    fun hasEncoder(f: VideoFormat): Boolean = EncoderCaps.best(ui.value.encoders, f) != null

    init {
        // If listing encoders throws, the list is empty and construction still completes.
        val encoders = runCatching { EncoderCaps.list() }.getOrDefault(emptyList())
        // Re-verify the saved folder permission still exists (user may revoke).
        val saved = prefs.getString("folder", null)?.let(Uri::parse)
            ?.takeIf { uri ->
                app.contentResolver.persistedUriPermissions.any {
                    // Only a persisted write grant keeps the saved folder; otherwise folder stays
                    // null and shrink asks for a folder.
                    it.uri == uri && it.isWritePermission
                }
            }
        // An unknown saved name makes valueOf throw and falls back to HEVC; a saved format with no
        // encoder on this phone also reverts to HEVC.
        val fmt = runCatching { VideoFormat.valueOf(prefs.getString("format", "HEVC")!!) }
            .getOrDefault(VideoFormat.HEVC)
            .let { if (EncoderCaps.best(encoders, it) != null) it else VideoFormat.HEVC }
        ui.update {
            it.copy(
                format = fmt,
                mode = runCatching { Mode.valueOf(prefs.getString("mode", "BALANCED")!!) }
                    .getOrDefault(Mode.BALANCED),
                folder = saved,
                folderLabel = saved?.let(::labelFor) ?: "",
                encoders = encoders,
            )
        }
    }

    fun pick(uri: Uri) {
        // Sets probing and clears any old error before the probe starts.
        ui.update { it.copy(probing = true, probeError = null) }
        viewModelScope.launch {
            // The probe runs on the IO dispatcher, and any exception is caught as a Result instead
            // of escaping the coroutine.
            val r = withContext(Dispatchers.IO) { runCatching { VideoProbe.probe(getApplication(), uri) } }
            r.onSuccess { p ->
                    val base = p.name.substringBeforeLast('.').ifBlank { "video" }
                    ui.update {
                        it.copy(
                            picked = p,
                            probing = false,
                            outName = "$base-ezshrink.mp4",
                            probeError = if (p.facts.durationUs <= 0) "Can't read this video. Try another file." else null,
                        )
                    }
                }
                .onFailure { e ->
                    ui.update { it.copy(probing = false, probeError = "Can't read this video: ${e.message}") }
                }
        }
    }

    fun setFolder(uri: Uri) {
        // A failed grant is ignored and the folder is saved anyway; on the next launch init drops
        // it unless a write grant was persisted.
        runCatching {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        prefs.edit().putString("folder", uri.toString()).apply()
        ui.update { it.copy(folder = uri, folderLabel = labelFor(uri)) }
    }

    private fun labelFor(uri: Uri): String =
        runCatching {
            val doc = DocumentsContract.getTreeDocumentId(uri) // e.g. "primary:Movies"
            // The part after the colon is the label, so a volume root with nothing after the colon
            // shows as "Phone storage"; any exception gives "Picked folder".
            doc.substringAfter(':').ifBlank { "Phone storage" }
        }.getOrDefault("Picked folder")

    fun setFormat(f: VideoFormat) { prefs.edit().putString("format", f.name).apply(); ui.update { it.copy(format = f) } }
    fun setMode(m: Mode) { prefs.edit().putString("mode", m.name).apply(); ui.update { it.copy(mode = m) } }
    /**
     * Keeps only digits and dots, up to 8 characters; "12,5 MB" becomes "125", and "1.2.3"
     * survives here but fails parsing in plan.
     */
    fun setTarget(s: String) = ui.update { it.copy(targetMb = s.filter { c -> c.isDigit() || c == '.' }.take(8)) }
    /**
     * Slashes become underscores so the name has no path separators, and it is capped at 120
     * characters.
     */
    fun setOutName(s: String) = ui.update { it.copy(outName = s.replace('/', '_').take(120)) }
    fun setMakeTorrent(b: Boolean) = ui.update { it.copy(makeTorrent = b) }
    fun setTrackers(s: String) = ui.update { it.copy(trackers = s) }
    fun setWebSeed(s: String) = ui.update { it.copy(webSeed = s) }
    fun setPrivate(b: Boolean) = ui.update { it.copy(private = b) }

    /** The plan for current inputs; null until a video is picked. */
    fun plan(s: UiState = ui.value): PlanResult? {
        val p = s.picked ?: return null
        val f = p.facts
        return when (s.mode) {
            Mode.TARGET -> s.targetMb.toDoubleOrNull()
                ?.let { BitrateMath.targetPlan(f, s.format, it) }
                ?: PlanResult.Rejected("Enter a size in MB.")
            Mode.MAX -> BitrateMath.presetPlan(f, s.format, Preset.MAX_QUALITY)
            Mode.BALANCED -> BitrateMath.presetPlan(f, s.format, Preset.BALANCED)
            Mode.SMALLEST -> BitrateMath.presetPlan(f, s.format, Preset.SMALLEST)
        }
    }

    /** Returns an error message for a bad precondition, else hands off to the
     *  encode service and returns null. */
    fun shrink(): String? {
        val s = ui.value
        val p = s.picked ?: return "Pick a video first."
        val folder = s.folder ?: return "Pick a folder to save into."
        if (Jobs.busy) return "Already working."
        if (!hasEncoder(s.format)) return "This phone has no ${s.format.label} encoder."

        val pl = plan(s)
        // A Rejected plan returns its reason; a null plan falls through to the generic message.
        val ok = (pl as? PlanResult.Ok)?.plan ?: return (pl as? PlanResult.Rejected)?.reason
            ?: "Pick a video first."

        // "trip" becomes "trip.mp4", "Trip.MP4" is kept as is, and a blank name uses the default.
        val name = s.outName.trim().ifEmpty { "video-ezshrink.mp4" }.let {
            if (it.endsWith(".mp4", ignoreCase = true)) it else "$it.mp4"
        }
        // The request is stored in Jobs before the service is started.
        Jobs.pending = EncodeRequest(
            input = p.uri, inputName = p.name, facts = p.facts,
            folderTree = folder, outName = name, plan = ok,
            goalBytes = if (s.mode == Mode.TARGET) ok.estimatedBytes else null,
            makeTorrent = s.makeTorrent,
            torrentOptions = torrentOptions(s),
        )
        // Clears the previous result so the new encode does not show stale output.
        Jobs.set { it.copy(phase = Phase.ENCODING, progress = 0f, message = "Starting…",
                           result = null) }
        EncodeService.start(getApplication())
        return null
    }

    fun cancel(): ComponentName? = EncodeService.cancel(getApplication())

    /** Build a torrent for the last result when no job is running. */
    fun makeTorrent() {
        // Requires an earlier result and no running job; torrent options are read from the current
        // UI state at call time.
        if (Jobs.state.value.result == null || Jobs.busy) return
        Jobs.pendingTorrentOptions = torrentOptions()
        EncodeService.makeTorrent(getApplication())
    }

    /** Start/stop seeding the last torrent, with the given mobile-data choice. */
    fun setSeeding(on: Boolean, allowMobile: Boolean) {
        // The mobile-data choice is applied before seeding is started or stopped.
        SeedService.setAllowMobileData(allowMobile)
        if (on) SeedService.start(getApplication()) else SeedService.stop(getApplication())
    }
}
