/*
 * Launches MainActivity under Robolectric and checks that the title, the tagline, all four
 * numbered cards and a version label are shown. Host.boot() sits in an init block declared above
 * the rule, so it runs before the rule is built.
 */
package com.telvovel.ezshrink

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performScrollTo
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { Host.boot() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensTheScreen() {
        rule.onNodeWithText("EzShrink").assertIsDisplayed()
        rule.onNodeWithText("No fluff. Just EZ.").assertIsDisplayed()
        for (card in listOf("1 · Your video", "2 · How small?", "3 · Shrink", "4 · Share (optional)"))
            // Lower cards can start outside the viewport, and assertIsDisplayed fails on nodes
            // that are off screen, so each card is scrolled to first.
            rule.onNodeWithText(card).performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("v1.0", substring = true).assertIsDisplayed()
    }
}
