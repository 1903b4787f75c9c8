package com.telvovel.ezshrink

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** The start: one screen over [ShrinkViewModel], with the system pickers for the video and the folder. */
class MainActivity : ComponentActivity() {

    private val vm: ShrinkViewModel by viewModels()

    private val pickVideo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::pick) }
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let(vm::setFolder) }
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notify.channels(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

        setContent {
            val ui by vm.ui.collectAsState()
            val job by vm.job.collectAsState()
            val seed by vm.seed.collectAsState()
            var error by remember { mutableStateOf<String?>(null) }
            val actions = remember {
                Actions(
                    pickVideo = { pickVideo.launch(arrayOf("video/*")) },
                    pickFolder = { pickFolder.launch(null) },
                    setFormat = vm::setFormat,
                    setMode = vm::setMode,
                    setTarget = vm::setTarget,
                    setOutName = vm::setOutName,
                    setMakeTorrent = vm::setMakeTorrent,
                    shrink = { error = vm.shrink() },
                    cancel = { vm.cancel() },
                    setTrackers = vm::setTrackers,
                    setWebSeed = vm::setWebSeed,
                    setPrivate = vm::setPrivate,
                    makeTorrent = vm::makeTorrent,
                    copyMagnet = { link ->
                        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Magnet link", link))
                    },
                    setSeeding = vm::setSeeding,
                    hasEncoder = vm::hasEncoder,
                    plan = { vm.plan(it) },
                )
            }
            EzShrinkScreen(ui, job, seed, actions, working = job.phase in ACTIVE, version = version, error = error)
        }
    }
}
