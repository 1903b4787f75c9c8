/*
 * Renders the app's single screen from three read-only state objects, UiState, JobState and
 * SeedState, and sends each input change or button press to a callback in Actions. EzShrinkScreen
 * applies the dark scheme and places the header, with a progress strip while `working` is true, in
 * the top bar. The four numbered step cards sit in a scrolling column between that bar and the
 * footer. Most inputs lock while the job phase is in ACTIVE. Shrinking needs a picked video and a
 * folder, and making a torrent needs a finished result. The only state kept in this file is two
 * local toggles in ShareCard.
 */
package com.telvovel.ezshrink

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovel.ezshrink.core.BitrateMath
import com.telvovel.ezshrink.core.PlanResult
import com.telvovel.ezshrink.core.Preset
import com.telvovel.ezshrink.core.VideoFormat
import com.telvovel.ezshrink.core.formatBytes
import com.telvovel.ezshrink.core.formatDuration

/** Shown next to the app name in the header. */
const val TAGLINE = "No fluff. Just EZ."

/**
 * Teal and Mint feed EzColors. Amber is used directly as the colour for warnings, plan notes and
 * seeding status throughout the cards.
 */
val Teal = Color(0xFF0F766E)
val Mint = Color(0xFFCCFBF1)
val Amber = Color(0xFFF59E0B)

/** Dark scheme used by the whole screen. */
val EzColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF2DD4BF),
    onPrimary = Color(0xFF00201C),
    primaryContainer = Teal,
    onPrimaryContainer = Mint,
    secondary = Mint,
    secondaryContainer = Teal,
    onSecondaryContainer = Mint,
    background = Color(0xFF0B1F1D),
    onBackground = Color(0xFFE6F4F1),
    surface = Color(0xFF0B1F1D),
    onSurface = Color(0xFFE6F4F1),
    surfaceVariant = Color(0xFF13302C),
    onSurfaceVariant = Color(0xFFB8D4CF),
    error = Color(0xFFFF8A80),
    surfaceContainer = Color(0xFF12302B),
    surfaceContainerHigh = Color(0xFF163A35),
)

/** Phases during which the inputs are locked. */
internal val ACTIVE = setOf(Phase.ENCODING, Phase.CORRECTING, Phase.HASHING)

/**
 * Draws from the given state only. Every user action goes through the callbacks in actions.
 */
@Composable
fun EzShrinkScreen(
    ui: UiState,
    job: JobState,
    seed: SeedState,
    actions: Actions,
    working: Boolean,
    version: String,
    error: String? = null,
) {
    // Wrapping everything in this theme is what makes each MaterialTheme.colorScheme lookup in the
    // cards below resolve to EzColors.
    MaterialTheme(colorScheme = EzColors) {
        Scaffold(
            topBar = {
                Column {
                    // The header and strip live in the top bar, outside the scrolling column, so
                    // progress and Cancel stay visible however far the cards are scrolled. The
                    // strip depends only on `working`, not on job.phase.
                    Header()
                    if (working) ProgressStrip(job, actions)
                }
            },
            bottomBar = { Footer(version) },
        ) { values ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(values)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The cards are stacked in step order, and each card passes its own step number
                // literally to StepCard, so reordering them here does not renumber their titles.
                VideoCard(ui, actions)
                HowSmallCard(ui, actions, job)
                ShrinkCard(ui, job, actions, error)
                ShareCard(ui, job, seed, actions)
            }
        }
    }
}

// --- Chrome ---

@Composable
internal fun Header() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("EzShrink", fontSize = 24.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        Text(TAGLINE, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun ProgressStrip(job: JobState, actions: Actions) {
    // This strip repeats the busy block of ShrinkCard in compact form.
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Progress is a 0 to 1 fraction that toInt truncates, so 0.456 shows as 45 %. A
                // null etaSec drops the time-left suffix entirely.
                Text("${job.message} \u00b7 ${(job.progress * 100).toInt()} %${job.etaSec?.let { " \u00b7 ${it.formatDuration()} left" } ?: ""}", fontSize = 14.sp)
                LinearProgressIndicator({ job.progress }, Modifier.fillMaxWidth())
            }
            // This calls the same cancel callback as the Cancel button inside ShrinkCard.
            TextButton(onClick = actions.cancel) { Text("Cancel") }
        }
    }
}

@Composable
internal fun Footer(version: String) {
    Text(
        "Acme Studio \u00b7 v$version \u00b7 uses your phone's built-in video encoder",
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}

@Composable
private fun StepCard(step: Int, title: String, content: @Composable ColumnScope.() -> Unit) {
    // Prints the title as "number · title" above the caller's content. The content runs in
    // ColumnScope, so callers get the 8 dp spacing and can use column modifiers.
    ElevatedCard(colors = CardDefaults.elevatedCardColors(MaterialTheme.colorScheme.surfaceContainer)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                Text("$step \u00b7 $title", color = MaterialTheme.colorScheme.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                content()
            },
        )
    }
}

/**
 * Shared style for secondary and hint text in every card.
 */
@Composable
private fun Dim(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)

// --- Step 1: Video ---

@Composable
internal fun VideoCard(ui: UiState, actions: Actions) = StepCard(1, "Your video") {
    // Read once, so the null check and the else branch below work on the same value.
    val picked = ui.picked
    if (picked == null) {
        Dim("Pick a big video you made. It stays on your phone.")
    } else {
        Text(picked.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
        val facts = picked.facts
        Dim(
            buildString {
                append(facts.sizeBytes.formatBytes())
                append(" \u00b7 ${facts.durationSec.formatDuration()}")
                append(" \u00b7 ${facts.width}\u00d7${facts.height}")
                // Frame rate is shown only when positive and rounded to a whole number, so 29.97
                // reads as 30 fps.
                if (facts.frameRate > 0) append(" \u00b7 ${"%.0f".format(facts.frameRate)} fps")
                append(" \u00b7 ${VideoProbe.codecLabel(facts.videoMime)}")
                // The estimated bitrate is in bits per second and is shown only when positive. For
                // example, 8,500,000 divided by 1e6 reads as 8.5 Mbps.
                if (facts.estVideoBitrate > 0) append(" \u00b7 ${"%.1f".format(facts.estVideoBitrate / 1e6)} Mbps")
            },
        )
    }
    // A probe error is shown even when an earlier video is still picked.
    ui.probeError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    // Disabled while a probe is running, so a second pick cannot start mid-read. The label
    // switches to "Reading…" in that state.
    OutlinedButton(
        onClick = actions.pickVideo,
        enabled = !ui.probing,
    ) {
        Text(
            when {
                ui.probing -> "Reading\u2026"
                picked == null -> "Pick video"
                else -> "Pick another"
            },
        )
    }
}

// --- Step 2: How small ---

@Composable
internal fun HowSmallCard(ui: UiState, actions: Actions, job: JobState) = StepCard(2, "How small?") {
    // Locking follows job.phase rather than the `working` flag, so the chips and the field unlock
    // as soon as the phase leaves ACTIVE.
    val busy = job.phase in ACTIVE
    Dim("Format")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FormatChoices(actions, ui, busy) }
    Dim("Size")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { SizeChoices(ui, actions, busy) }
    // The field exists only in TARGET mode. Each keystroke goes to setTarget as raw text, because
    // any number parsing happens outside this composable.
    if (ui.mode == Mode.TARGET) {
        OutlinedTextField(
            ui.targetMb,
            actions.setTarget,
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Target size (MB)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
    // The plan is recomputed through actions.plan on every recomposition, and it has three
    // outcomes. Ok shows the hint, any cap and any warning. Rejected shows its reason, but only
    // once a video is picked. Null shows nothing.
    val plan = actions.plan(ui)
    when (plan) {
        is PlanResult.Ok -> {
            ui.picked?.facts?.let { Text(BitrateMath.hint(it, plan.plan), fontSize = 14.sp) }
            // This line appears only when the plan set shortSideCap. It shows the output
            // dimensions next to the cap, as in 1280×720 capped at 720p.
            plan.plan.shortSideCap?.let { cap -> Dim("Output ${plan.plan.outWidth}\u00d7${plan.plan.outHeight} (capped at ${cap}p)") }
            plan.plan.warning?.let { Text(it, color = Amber, fontSize = 13.sp) }
        }
        is PlanResult.Rejected -> if (ui.picked != null) Text(plan.reason, color = Amber, fontSize = 13.sp)
        null -> {}
    }
    // A null encoder for the chosen format produces the "not found" text. Otherwise the encoder's
    // hardware flag selects the hardware or "software, slow" label.
    val enc = EncoderCaps.best(ui.encoders, ui.format)
    Dim(
        when {
            enc == null -> "No ${ui.format.label} encoder found"
            else -> "Encoder: ${enc.name}" + if (enc.hardware) " (hardware)" else " (software, slow)"
        },
    )
}

/** One chip per format; a format without an encoder on this phone can't be chosen. */
@Composable
internal fun FormatChoices(actions: Actions, ui: UiState, busy: Boolean) {
    // Chips follow the declaration order of VideoFormat.entries. The selected format stays
    // highlighted even when its chip is disabled.
    VideoFormat.entries.forEach { f ->
        FilterChip(
            selected = ui.format == f,
            onClick = { actions.setFormat(f) },
            label = { Text(f.label) },
            enabled = !busy && actions.hasEncoder(f),
        )
    }
}

/** One chip per size mode, then what the chosen preset promises. */
@Composable
internal fun SizeChoices(ui: UiState, actions: Actions, busy: Boolean) {
    // Only three modes map to presets. Any other mode, such as TARGET, falls back to the "Target
    // size" label and shows no blurb below the chips.
    val presets = mapOf(Mode.MAX to Preset.MAX_QUALITY, Mode.BALANCED to Preset.BALANCED, Mode.SMALLEST to Preset.SMALLEST)
    Mode.entries.forEach { m ->
        FilterChip(
            selected = ui.mode == m,
            onClick = { actions.setMode(m) },
            label = { Text(presets[m]?.label ?: "Target size") },
            enabled = !busy,
        )
    }
    presets[ui.mode]?.let {
        Text(it.blurb, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

@Composable
internal fun ShrinkCard(ui: UiState, job: JobState, actions: Actions, error: String?) = StepCard(3, "Shrink") {
    // Busy means the job phase is in ACTIVE. It locks the folder picker, the name field and the
    // torrent checkbox, and it swaps the Shrink button for progress and Cancel.
    val busy = job.phase in ACTIVE
    // Where it goes
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Dim("Save to")
            // A picked folder with an empty label still reads "Picked folder", so the row never
            // appears blank.
            Text(
                if (ui.folder == null) "No folder picked" else ui.folderLabel.ifEmpty { "Picked folder" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        TextButton(onClick = actions.pickFolder, enabled = !busy) {
            Text(if (ui.folder == null) "Pick" else "Change")
        }
    }
    OutlinedTextField(
        ui.outName,
        actions.setOutName,
        Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("File name") },
        singleLine = true,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // This checkbox only records the choice through setMakeTorrent. The torrent itself is
        // built elsewhere.
        Checkbox(ui.makeTorrent, actions.setMakeTorrent, enabled = !busy)
        Text("Make a .torrent when done", fontSize = 14.sp)
    }

    // The action: big, obvious
    if (busy) {
        // While busy, the card repeats the strip's progress figures, phrased "about … left", with
        // a Cancel button outlined in the error colour.
        LinearProgressIndicator({ job.progress }, Modifier.fillMaxWidth())
        Text("${job.message} \u00b7 ${(job.progress * 100).toInt()} %${job.etaSec?.let { " \u00b7 about ${it.formatDuration()} left" } ?: ""}", fontSize = 14.sp)
        OutlinedButton(onClick = actions.cancel, border = BorderStroke(1.dp, MaterialTheme.colorScheme.error)) {
            Text("Cancel")
        }
    } else {
        // Enabled on a picked video and a chosen folder alone. A Rejected plan or a missing
        // encoder does not disable it here.
        Button(onClick = actions.shrink, enabled = ui.picked != null && ui.folder != null, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Shrink")
        }
        Dim("Keeps going with the screen off. A notification shows progress.")
    }

    // The screen-level error is shown in every phase, including while busy.
    error?.let { Text(it, color = Amber, fontSize = 13.sp) }

    // Results / errors
    if (job.phase == Phase.FAILED || job.phase == Phase.CANCELLED) {
        // A failed or cancelled job shows its message in the error colour in place of the result.
        Text(job.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
    // Among DONE messages, only one that starts with "Torrent" is surfaced, as an amber note.
    if (job.phase == Phase.DONE && job.message.startsWith("Torrent")) {
        Text(job.message, color = Amber, fontSize = 13.sp)
    }
    // Savings are worked out as 100 minus output over input in percent. For example, 100 MB in and
    // 25 MB out gives 75 % smaller. A zero input size shows 0 rather than dividing by zero, and a
    // larger output gives a negative figure.
    job.result?.let { r ->
        val savedPct = if (r.inBytes > 0) (100.0 - (r.outBytes * 100.0 / r.inBytes)) else 0.0
        Text(
            "${r.inBytes.formatBytes()} → ${r.outBytes.formatBytes()} · ${"%.0f".format(savedPct)} % smaller",
            fontWeight = FontWeight.SemiBold,
        )
        // The pass count is added only when passes is above 1, and it is always printed as "2
        // passes".
        Dim("${VideoProbe.codecLabel(r.videoMime)} · ${r.encoder} · ${r.elapsedSec.formatDuration()}" + if (r.passes > 1) " · 2 passes" else "")
        r.note?.let { Text(it, color = Amber, fontSize = 13.sp) }
    }
}

// --- Step 4: Share ---

@Composable
internal fun ShareCard(ui: UiState, job: JobState, seed: SeedState, actions: Actions) =
    StepCard(4, "Share (optional)") {
        val busy = job.phase in ACTIVE

        Dim("Only share videos you made or have rights to.")
        // Trackers only matter for making the .torrent: fold them away until then.
        var showOptions by remember { mutableStateOf(false) }
        // showOptions is remembered only while this card stays composed, so the options fold away
        // again whenever the card is recreated.
        TextButton(onClick = { showOptions = !showOptions }, contentPadding = PaddingValues(0.dp)) {
            Text(if (showOptions) "Hide torrent options" else "Torrent options")
        }
        if (showOptions) {
            // The trackers field is free text with one tracker per line, and it is sent unparsed
            // through setTrackers.
            OutlinedTextField(
                ui.trackers,
                actions.setTrackers,
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Trackers (one per line)") },
                maxLines = 3,
                minLines = 1,
            )
            OutlinedTextField(
                ui.webSeed,
                actions.setWebSeed,
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Web seed URL") },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(ui.private, actions.setPrivate, enabled = !busy)
                Text("Private (no DHT / peer exchange)", fontSize = 14.sp)
            }
        }
        val t = job.torrent
        if (t == null) {
            // The button needs a finished result and an idle job. Without a result, the hint below
            // tells the user to shrink a video first.
            OutlinedButton(onClick = actions.makeTorrent, enabled = job.result != null && !busy) { Text("Make .torrent") }
            if (job.result == null) Dim("Shrink a video first.")
        } else {
            // A null torrentUri means the torrent exists only in memory, so the line says "not
            // saved" instead of "saved next to the video".
            Dim(
                "${t.torrentName} · ${t.numPieces} pieces × ${t.pieceSize.formatBytes()} · v1+v2" +
                    if (t.torrentUri != null) " · saved next to the video" else " · not saved",
            )
            // The magnet is clipped to three lines on screen, but Copy passes the full string from
            // job.torrent.
            Text(t.magnet, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 3, overflow = TextOverflow.Ellipsis)
            OutlinedButton(onClick = { actions.copyMagnet(t.magnet) }) { Text("Copy magnet link") }

            HorizontalDivider()
            // allowMobile is local to this card and is not part of SeedState. Its value is read
            // each time the switch is flipped and passed to setSeeding.
            var allowMobile by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Seeding: ${if (seed.running) "ON" else "OFF"}",
                        color = if (seed.running) Amber else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Dim("Peers can see your IP address while this is on.")
                }
                // The switch never flips itself. It shows seed.running and moves only once the
                // seeding state that comes back changes.
                Switch(
                    checked = seed.running,
                    onCheckedChange = { want -> actions.setSeeding(want, allowMobile) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox is locked while seeding runs, so the mobile-data choice can change
                // only while seeding is off.
                Checkbox(allowMobile, { allowMobile = it }, enabled = !seed.running)
                Text("Also on mobile data", fontSize = 14.sp)
            }
            if (seed.running) {
                // Live statistics appear only while seeding. The upload rate is formatted as bytes
                // per second.
                Dim("Port ${seed.port} · ${seed.peers} peers · ↑ ${seed.uploadRate.formatBytes()}/s · sent ${seed.uploaded.formatBytes()} · ${seed.scope}")
            }
            // A seeding error is shown whether seeding is on or off.
            seed.error?.let { Text(it, color = Amber, fontSize = 13.sp) }
            Dim("Stops when you tap Stop, swipe EzShrink away, or leave Wi-Fi.")
        }
    }
