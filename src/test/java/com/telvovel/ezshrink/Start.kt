package com.telvovel.ezshrink

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts EzShrink on its host here: MainActivity under Robolectric, with one stand-in HEVC encoder listed as a
 * phone would list one, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    init {
        Host.boot()
        Host.encoder("c2.stand-in.hevc.encoder", "video/hevc", hardware = true)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() = show(rule.onRoot().fetchSemanticsNode())

    private fun show(n: SemanticsNode) {
        val c = n.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty() +
            c.getOrNull(SemanticsProperties.EditableText)?.let { " [$it]" }.orEmpty()
        if (text.isNotBlank()) println(text.trim() + if (SemanticsProperties.Disabled in c) "  (disabled)" else "")
        n.children.forEach(::show)
    }
}
